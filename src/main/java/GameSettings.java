/**
 * One value of the script interpreter: its type, and its byte, flag and text forms.
 */
public class GameSettings {
    public byte type;
    public byte byteValue;
    public boolean boolValue;
    public StringBuffer text = new StringBuffer();
}
