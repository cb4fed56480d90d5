/**
 * The running program's settings. skipIntro is the exit request: command 44 (Exit) sets it and
 * DCJack then ends the MIDlet.
 */
public final class Settings
{
    private static Settings instance = new Settings();
    public boolean skipIntro;

    public static Settings getInstance()
    {
        return instance;
    }
}
