/*
 * Timer task that wakes a thread waiting on the Game's monitor when it fires.
 */
import java.util.TimerTask;

public class WakeTask extends TimerTask
{
	 private Game owner;
	
	 public WakeTask(Game Wake)
	 {
		owner = Wake; 
	 }
	
	 public void run()
	 {
		 synchronized (owner) { owner.notify(); }
	 }
}
