/*
 * Six kinds of event, from birthdays and anniversaries to plain events.
 */
package rd.birthday;

public enum EventType {
	Birthday,
	Anniversary,
	GMail_Custom,
	GMail_Other,
	LinkedEvent,
	Event
}
