/*
 * Shows a text summary of the current event in MainActivity.appState: its start and end times, its
 * duration and its time zone offset. onCreateView finds the text view, and updateInfo fills it on
 * every resume. The text is Russian with day-first dates when the default locale's language is ru,
 * and English with year-first dates otherwise.
 */
package ru.evrinor.evrinor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

public final class FormulaInfoFragment extends Fragment {
	public TextView bodyView = null;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_in, container, false);
		// updateInfo writes to this field, so it needs onCreateView to have run.
		bodyView = (TextView) view.findViewById(R.id.bodyText);
		return view;
	}

	@Override
    public final void onResume() {
		super.onResume();
		updateInfo();
	}

	public final void updateInfo() {
		// Only the language is compared, so any country variant of Russian selects the Russian
		// text.
		boolean isRussian = ("ru".compareTo(Locale.getDefault().getLanguage()) == 0);
		// HourDelta is in seconds. For example, 19800 gives 5 h 30 min and prints +5:30, and
		// -19800 prints -5:30. The seconds part is printed only when it is nonzero.
		String tzSign = MainActivity.appState.event.HourDelta < 0 ? "-" : "+";
		int tzDelta = Math.abs(MainActivity.appState.event.HourDelta);
		int tzHours = tzDelta / 3600;
		int tzMinutes = (tzDelta - tzHours * 3600) / 60;
		int tzSeconds = tzDelta - tzHours * 3600 - tzMinutes * 60;
		String str;
		String tzString;
		
		if (tzSeconds == 0) {
			tzString = String.format("%s%d:%02d", tzSign, tzHours, tzMinutes);
		} else {
			tzString = String.format("%s%d:%02d:%02d", tzSign, tzHours, tzMinutes, tzSeconds);
		}
		
		// Duration seconds are split into days, hours, minutes and seconds. For example, 90061
		// becomes 1 day, 1 hour, 1 minute and 1 second, which English prints as "1 days 1 hours 1
		// min. 1 sec.". A duration below 60 stays in seconds, and zero leaves the string empty.
		int days = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = MainActivity.appState.event.Duration;
		String timeString = new String();

		if (seconds >= 24*3600) {
			days = seconds / (24*3600);
			seconds = seconds - (days * 24*3600);
			hours = seconds / 3600;
			seconds = seconds - (hours * 3600) - (minutes * 60);
			minutes = seconds / 60;
			seconds -= (minutes * 60);
		} else if (seconds >= 3600) {
			hours = seconds / 3600;
			seconds = seconds - (hours * 3600);
			minutes = seconds / 60;
			seconds -= (minutes * 60);
		} else if (seconds >= 60) {
			minutes = seconds / 60;
			seconds -= (minutes * 60);
		}

		if (isRussian) {
			if (days > 0)
				timeString = String.format("%d дн. %d ч.", days, hours);
			else if (hours > 0)
				timeString = String.format("%d ч.", hours);
			
			// Minutes and seconds are added only when nonzero, with a separating space only if
			// text is already present.
			if (minutes > 0) {
				timeString += ((timeString.length() > 0) ? " " : "");
				timeString += (new Integer(minutes).toString()) + " м.";
			}

			if (seconds > 0) {
				timeString += (timeString.length() > 0) ? " " : "";
				timeString += (new Integer(seconds).toString()) + " с.";
			}

			// The Russian text prints both times day first, in the pattern dd.MM.yyyy HH:mm:ss.
			str = String.format(
					"Информация о выбранной формуле:\n\n" +
							"Время формулы:\n" +
							"%s   -\n%s\n" +
							"Продолжительность: %s\n" +
							"Часовой пояс: GMT %s",
					String.format("%02d.%02d.%04d %02d:%02d:%02d", MainActivity.appState.event.StartDay, MainActivity.appState.event.StartMonth, MainActivity.appState.event.StartYear, MainActivity.appState.event.StartHour, MainActivity.appState.event.StartMinute, MainActivity.appState.event.StartSecond),
					String.format("%02d.%02d.%04d %02d:%02d:%02d", MainActivity.appState.event.FinDay, MainActivity.appState.event.FinMonth, MainActivity.appState.event.FinYear, MainActivity.appState.event.FinHour, MainActivity.appState.event.FinMinute, MainActivity.appState.event.FinSecond),
					timeString,
					tzString);
		} else {
			// When there are days, hours always print even if zero, so 172800 seconds gives "2
			// days 0 hours". Without days, hours print only when nonzero.
			if (days > 0)
				timeString = String.format("%d days %d hours", days, hours);
			else if (hours > 0)
				timeString = String.format("%d hours", hours);
			
			if (minutes > 0) {
				timeString += (timeString.length() > 0) ? " " : "";
				timeString += (new Integer(minutes).toString()) + " min.";
			}

			if (seconds > 0) {
				timeString += (timeString.length() > 0) ? " " : "";
				timeString += (new Integer(seconds).toString()) + " sec.";
			}
			
			// The English text prints the same fields year first, in the pattern yyyy-MM-dd
			// HH:mm:ss.
			str = String.format(
					"Selected formula info:\n\n" +
							"Formula time:\n" +
							"%s   -\n%s\n" +
							"Duration: %s\n" +
							"Time zone: GMT %s",
					String.format("%04d-%02d-%02d %02d:%02d:%02d", MainActivity.appState.event.StartYear, MainActivity.appState.event.StartMonth, MainActivity.appState.event.StartDay, MainActivity.appState.event.StartHour, MainActivity.appState.event.StartMinute, MainActivity.appState.event.StartSecond),
					String.format("%04d-%02d-%02d %02d:%02d:%02d", MainActivity.appState.event.FinYear, MainActivity.appState.event.FinMonth, MainActivity.appState.event.FinDay, MainActivity.appState.event.FinHour, MainActivity.appState.event.FinMinute, MainActivity.appState.event.FinSecond),
					timeString,
					tzString);
		}
		
		bodyView.setText(str);
	}
}
