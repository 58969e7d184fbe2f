/*
 * Builds each row of a chat-thread list from a ChatThread. A row shows the contact's image and
 * full name, when the last message arrived, the message text and an unread badge. A ride summary
 * line reads from and to locations plus a journey day. Both date strings are parsed and compared
 * with today by calendar day. Messages sent today show a clock time, and rides today or tomorrow
 * show a word instead of a date.
 */
package in.normeto.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.normeto.R;
import in.normeto.helper.ChatThread;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.UserImageStorageUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatThreadRowAdapter extends ArrayAdapter<ChatThread> {
    private final Context context;
    private final ArrayList<ChatThread> chatThreads;

    public ChatThreadRowAdapter(Context context, ArrayList<ChatThread> chatThreads) {
        super(context, R.layout.adapter_nav_chat_thread_row, chatThreads);
        this.context = context;
        this.chatThreads = chatThreads;
    }

    /**
     * The SimpleDateFormat instances use English, the language of the month names they parse.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and ignores convertView; the holder is stored in the tag
        // and read straight back.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.adapter_nav_chat_thread_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.userImage = (ImageView) rowView.findViewById(R.id.userImage);
        holder.userName = (TextView) rowView.findViewById(R.id.userName);
        holder.rideDetails = (TextView) rowView.findViewById(R.id.rideDetails);
        holder.timeAdded = (TextView) rowView.findViewById(R.id.timeAdded);
        holder.lastMessage = (TextView) rowView.findViewById(R.id.lastMessage);
        holder.unreadCount = (TextView) rowView.findViewById(R.id.unreadCount);
        rowView.setTag(holder);
        holder = (ViewHolder) rowView.getTag();
        ChatThread chatThread = chatThreads.get(position);

        //User Image
        String fbId = Long.toString(chatThread.getFbId());
        // The numeric Facebook id is turned into its decimal string for the image lookup.
        UserImageStorageUtil.setUserImage(fbId, holder.userImage);

        //User Name
        String firstName = chatThread.getFirstName();
        String lastName = chatThread.getLastName();
        holder.userName.setText(firstName + " " + lastName);

        //Time Added
        String date = chatThread.getDateAdded();
        // On a parse failure dateObj stays at the current moment, so the row shows the current
        // time.
        DateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
        Date today = new Date();
        Date dateObj = today;
        try {
            dateObj = df.parse(date);
        } catch (ParseException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
        // Tomorrow is today plus one calendar day in the default time zone; it is only used for
        // the ride label below.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrow = calendar.getTime();
        // Formatting to dd-MMM-yyyy drops the time of day, so two moments on the same date give
        // equal strings.
        DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        String todayAsString = dateFormat.format(today);
        String tomorrowAsString = dateFormat.format(tomorrow);
        String messageDate = dateFormat.format(dateObj);
        // Messages from today show the time, older ones the date
        if (todayAsString.equalsIgnoreCase(messageDate)) {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            holder.timeAdded.setText(sdf.format(dateObj));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
            holder.timeAdded.setText(sdf.format(dateObj));
        }

        //Last Message
        holder.lastMessage.setText(chatThread.getMessage());

        //Unread Message Count
        int unreadCount = chatThread.getUnreadCount();
        // INVISIBLE rather than GONE keeps the badge's space, so the row layout stays the same
        // with or without unread messages.
        if(unreadCount == 0) {
            holder.unreadCount.setVisibility(View.INVISIBLE);
        } else {
            holder.unreadCount.setVisibility(View.VISIBLE);
            holder.unreadCount.setText(Integer.toString(chatThread.getUnreadCount()));
        }

        //Ride Details
        String fromLocation = chatThread.getFromLocation();
        String toLocation = chatThread.getToLocation();
        String journeyDate = "";
        DateFormat df1 = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        // Reset to today before the second parse, so an unparseable journey date is labelled
        // "Today".
        dateObj = today;
        try {
            dateObj = df1.parse(chatThread.getJourneyDate());
        } catch (ParseException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
        String rideDate = dateFormat.format(dateObj);
        // Rides today or tomorrow are named, others show the date
        if (todayAsString.equalsIgnoreCase(rideDate)) {
            journeyDate = "Today";
        } else if (tomorrowAsString.equalsIgnoreCase(rideDate)) {
            journeyDate = "Tomorrow";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.ENGLISH);
            journeyDate = sdf.format(dateObj);
        }
        // With locations A and B and a ride tomorrow, this reads "A >> B (Tomorrow)".
        holder.rideDetails.setText(fromLocation + " >> " + toLocation + " (" + journeyDate + ")");
        return rowView;
    }

    static class ViewHolder {
        TextView userName;
        TextView rideDetails;
        TextView timeAdded;
        TextView lastMessage;
        TextView unreadCount;
        ImageView userImage;
    }
}
