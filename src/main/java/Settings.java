/**
 * The running program's settings. Command 44 (Exit) sets exitRequested, and DCJack then ends the
 * MIDlet.
 */
public final class Settings
{
    private static Settings instance = new Settings();
    public boolean exitRequested;

    public static Settings getInstance()
    {
        return instance;
    }
}
