package rd.birthday.reminder.lite;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
