/*
 * Shows stored train passages from a cursor as rows with destination, mission, status, line icon
 * and time. newView inflates a row and tags it with a TrainHolder; bindView reads a Train with
 * readTrain and passes it to bindTrain. readTrain parses passage_time with the same yyyy-MM-dd
 * HH:mm:ss pattern that TrainSearchTask writes. bindTrain turns the status prefix into a delayed
 * or cancelled style and formats the time as HH:mm.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.lannomex.rerinfo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.bind.Binder;
import app.model.Train;

public class TrainAdapter extends android.support.v4.widget.CursorAdapter implements Binder<Train, TrainAdapter.TrainHolder> {
    /**
     * Both formatters use the default time zone, as TrainSearchTask does when writing, so the
     * stored wall-clock time round-trips unchanged.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public TrainAdapter(Context context, Cursor cursor) {
        // autoRequery true makes the adapter requery when the cursor's content changes.
        super(context, cursor, true);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Rows without a holder tag are left unbound.
        TrainHolder holder = (TrainHolder) view.getTag();
        if (holder != null) {
            Train train = readTrain(cursor);
            bindTrain(train, holder);
        }
    }

    /**
     * Caches the row's views by the item layout's ids; lineText is kept but bindTrain only hides
     * it.
     */
    class TrainHolder extends RecyclerView.ViewHolder {
        private AppCompatImageView lineIcon;
        private TextView destinationText, missionText, statusText, timeText;
        private AppCompatTextView lineText;
        private View rowView;

        TrainHolder(View view) {
            super(view);
            rowView = view;
            destinationText = rowView.findViewById(R.id.direction);
            timeText = rowView.findViewById(R.id.heure);
            missionText = rowView.findViewById(R.id.mission);
            statusText = rowView.findViewById(R.id.status);
            lineText = rowView.findViewById(R.id.line);
            lineIcon = rowView.findViewById(R.id.line_icon_back);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_trains, null);
        view.setTag(new TrainHolder(view));
        return view;
    }

    /**
     * Returns null for a null cursor; otherwise the cursor must carry destination, mission,
     * status_id, train_id, line and passage_time columns.
     */
    public Train readTrain(Cursor cursor) {
        Train train = null;
        if (cursor != null) {
            train = new Train();
            train.destination = cursor.getString(cursor.getColumnIndex("destination"));
            train.mission = cursor.getString(cursor.getColumnIndex("mission"));
            // status_id holds the raw status text, whose first letters pick the row style in
            // bindTrain.
            train.status = cursor.getString(cursor.getColumnIndex("status_id"));
            cursor.getLong(cursor.getColumnIndex("train_id"));
            train.line = cursor.getString(cursor.getColumnIndex("line"));
            String timeText = cursor.getString(cursor.getColumnIndex("passage_time"));
            try {
                // An empty or malformed stored time, such as the empty string TrainSearchTask
                // writes for a train without a parsable date, leaves passageTime null so the row
                // shows ??:??.
                train.passageTime = dateTimeFormat.parse(timeText);
            } catch (ParseException e) {
                e.printStackTrace();
                train.passageTime = null;
            }
        }
        return train;
    }

    public void bindTrain(Train train, TrainHolder holder) {
        holder.destinationText.setText(train.destination);
        holder.missionText.setText(train.mission);
        Animation anim;
        String status = train.status;
        // Only the first three lowercase letters are matched, so "Retard" gives "ret"; a shorter
        // status matches no case.
        status = status != null && !status.isEmpty() ? status.toLowerCase().substring(0, Math.min(3, status.length())) : "";
        // A recycled row may still blink from a cancelled train.
        holder.statusText.clearAnimation();
        switch (status) {
            // A delayed row keeps its status text still and only turns the row yellow.
            case "ret":
                holder.statusText.setText(R.string.delayed);
                holder.rowView.setBackgroundResource(R.color.yellow_warning);
                break;
            case "sup":
                // A cancelled row's status blinks forever: alpha 0 to 1 over 150 ms, then
                // reversing, after a 20 ms offset.
                anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(150);
                anim.setStartOffset(20);
                anim.setRepeatMode(AlphaAnimation.REVERSE);
                anim.setRepeatCount(AlphaAnimation.INFINITE);
                holder.statusText.setText(R.string.canceled);
                holder.statusText.setAnimation(anim);
                holder.rowView.setBackgroundResource(R.color.red_warning);
                break;
            // Any other prefix, including an empty or null status, clears the text and background
            // so recycled rows lose earlier warnings.
            default:
                holder.statusText.setText(null);
                holder.rowView.setBackgroundResource(android.R.color.transparent);
                break;
        }
        // The line text view is hidden on every bind; only the icon shows the line.
        holder.lineText.setVisibility(View.INVISIBLE);
        if (train.line != null) {
            Resources res = mContext.getResources();
            // The icon is looked up by name, e.g. line "B" gives ic_line_b; an unknown line gives
            // id 0 and clears the icon.
            int id = res.getIdentifier("ic_line_" + train.line.toLowerCase(), "drawable", mContext.getPackageName());
            holder.lineIcon.setImageDrawable(id > 0 ? android.support.v4.content.res.ResourcesCompat.getDrawable(res, id, null) : null);
        } else
            holder.lineIcon.setImageDrawable(null);
        Date date = train.passageTime;
        // A null passage time shows ??:?? instead of a time.
        String timeText = date == null ? "??:??" : timeFormat.format(date);
        holder.timeText.setText(timeText);

    }
}
