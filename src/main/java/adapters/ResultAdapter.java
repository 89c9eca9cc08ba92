/*
 * Builds one result row per AnswerRecord in the list given to the constructor, and inflates the
 * given layout only when no recycled view is offered. One colour, chosen by correctness, is
 * applied to both the mark and the typed text.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bratedex.app.englishphrase.R;

import java.util.ArrayList;

import models.AnswerRecord;

/**
 * One row per answer of the typing game: the phrase asked, the right answer, what was typed, and
 * a green or red mark.
 */
public class ResultAdapter extends ArrayAdapter {

    private Context context;
    private ArrayList answerRecords;
    int layoutResource;

    public ResultAdapter(Context context, int layoutResource, ArrayList answerRecords) {
        super(context, layoutResource, answerRecords);
        this.context = context;
        this.layoutResource = layoutResource;
        this.answerRecords = answerRecords;
    }

    @Override
    public int getCount() {
        // Counts the list held here. The same list is passed to super, so changes to it show after
        // notifyDataSetChanged.
        return answerRecords.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(layoutResource, parent, false);
            }
            AnswerRecord record = (AnswerRecord) answerRecords.get(position);
            // These are opaque ARGB colours: green when the record is correct, red otherwise.
            int colour = record.isCorrect() ? 0xFF2E7D32 : 0xFFC62828;
            TextView mark = convertView.findViewById(R.id.result_mark);
            mark.setText(record.isCorrect() ? "\u2713" : "\u2717");
            mark.setTextColor(colour);
            ((TextView) convertView.findViewById(R.id.result_phrase)).setText(record.getPhrase());
            ((TextView) convertView.findViewById(R.id.result_answer)).setText(record.getAnswer());
            TextView typed = convertView.findViewById(R.id.result_typed);
            typed.setText(record.getTyped());
            typed.setTextColor(colour);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
