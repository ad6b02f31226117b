/*
 * Uses Java's monitor wait and notify on the instance itself, so one thread blocks in await until
 * another calls signal. Each transition is logged under the tag when a non-empty message is given.
 * signal and await take the lock, and awaitQuietly discards any interruption.
 */
package app.utils;

public class SignalLock {
	private String tag;
	
	public SignalLock(String tag){
		this.tag = tag;
	}
	
	private void logState(String text, String message) {
		boolean isMessageOK = ((message != null) && (message.length() > 0));
		if (isMessageOK) {
			AppUtils.logFormatted("%s %s..[%s]", tag, text, message);
		}
	}
	
	public void notifyWaiter(String message) {
		this.notify();
		logState("Notified", message);
	}

	public void signal(String message) {
		synchronized (this) {
			notifyWaiter(message);
		}
	}
	
	public void wait(String message) throws InterruptedException {
		logState("waiting", message);
		this.wait();
		logState("running", message);
	}
	
	public void await(String message) throws InterruptedException {
		synchronized (this) {
			wait(message);
		}
	}
	
	public void awaitQuietly(String message) {
		try {
			await(message);
		}
		catch (Exception ex) {}
	}
}
