import java.util.TimerTask;

/**
 * TimerTask runs on the timer thread, so ticks is updated off the game thread.
 */
final class TickTask extends TimerTask {

	TickTask(ZombieGameCanvas canvas) {
		owner = canvas;
	}

	// Counts a tick only while the game is not finished and is in state 1
	@Override
	public final void run() {
		if (owner.finished || owner.state != 1) {
			// noop
		} else {
			// Only this thread writes ticks, and it is volatile, so the game thread sees each count.
			++owner.ticks;
		}
	}

	private final ZombieGameCanvas owner;
}
