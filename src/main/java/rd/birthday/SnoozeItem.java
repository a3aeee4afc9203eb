/*
 * Holds one snooze length in seconds and turns a list of them to and from the stored text.
 * toString gives the label that lists show.
 */
package rd.birthday;

import java.util.ArrayList;

/** One snooze length that SnoozePicker offers; the setting "snoozes" keeps them as "seconds;seconds". */
public class SnoozeItem
{
	public int seconds;

	public SnoozeItem(int seconds)
	{
		this.seconds = seconds;
	}

	@Override
	public String toString()
	{
		// Counts whole minutes only. 5400 seconds is 90 minutes, shown as "1 h 30 min"; 3600 gives
		// "1 h", 300 gives "5 min", and anything under 60 seconds gives "0 min".
		int minutes = seconds / 60;
		if (minutes < 60)
			return minutes + " min";
		return (minutes % 60 == 0) ? (minutes / 60) + " h" : (minutes / 60) + " h " + (minutes % 60) + " min";
	}

	/**
	 * null or empty text gives an empty list, and blank parts such as the middle of "300;;600" are
	 * skipped. A part that is not a number throws NumberFormatException.
	 */
	public static ArrayList<SnoozeItem> deserialize(String snoozes)
	{
		ArrayList<SnoozeItem> result = new ArrayList<SnoozeItem>();
		if (snoozes != null)
			for (String s : snoozes.split(";"))
				if (s.trim().length() > 0)
					result.add(new SnoozeItem(Integer.parseInt(s.trim())));
		return result;
	}

	/**
	 * The separator goes only between items, so an empty list gives "", and deserialize reads the
	 * text back into the same seconds.
	 */
	public static String serialize(ArrayList<SnoozeItem> snoozes)
	{
		StringBuilder sb = new StringBuilder();
		for (SnoozeItem item : snoozes)
		{
			if (sb.length() > 0)
				sb.append(';');
			sb.append(item.seconds);
		}
		return sb.toString();
	}
}
