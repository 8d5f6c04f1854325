/*
 * Callbacks reporting a thread snooze request's success, failure or cancellation.
 */
package co.zenvafen.messenger.messages;

public interface SnoozeActionListener {
	public void onSnoozeSuccess(Long snoozeEndTime);

	public void onSnoozeFailure();

	public void onSnoozeCancel();
}
