/*
 * Plain holder that is filled per message and read by the chat list. No field is checked or given
 * a default beyond Java's, so unset text and date are null and receiver is false.
 */
package in.normeto.util;

/**
 * One row of a conversation as the chat screen shows it: the text, the time label under it, and
 * whether the other user sent it.
 */
public class ChatMessageUtil {
    private String message;
    private String date;
    private boolean receiver;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isReceiver() {
        return receiver;
    }

    public void setReceiver(boolean receiver) {
        this.receiver = receiver;
    }
}
