/*
 * Shows a list of strings in a Spinner, using one layout for the closed spinner and another for
 * the drop-down rows, both with text in Roboto Light. The strings come from a list passed in, or
 * from a string-array resource that the third constructor copies into a list and hands to the
 * second constructor. getView and getDropDownView each inflate their own layout, find the TextView
 * with id text and fill it from stringList at the given position. The two dark flags, set through
 * the setters, decide whether each kind of view gets the primary_text color.
 */
package cu.entumovil.informationmodule.UI.Adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cu.entumovil.informationmodule.R;
import cu.entumovil.informationmodule.Util.ModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpinnerAdapter extends ArrayAdapter {

    private List<String> stringList;
    private boolean getViewDark;
    private boolean dropDownViewDark;

    private Activity context;
    private int getViewLayout;
    private int dropDownViewLayout;

    public SpinnerAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }


    /**
     * Both layouts must contain a TextView with id text, because both view methods cast the result
     * of findViewById(R.id.text) and set its text with no null check.
     */
    public SpinnerAdapter(Activity context, List<String> strings, int getViewLayout, int dropDownViewLayout) {
        super(context, getViewLayout, strings);
        this.stringList = strings;
        this.getViewLayout = getViewLayout;
        this.dropDownViewLayout = dropDownViewLayout;
        this.context = context;
    }

    public SpinnerAdapter(Activity context, int arrayResId, int getViewLayout, int dropDownViewLayout) {
        // The superclass and stringList share one copy of the array, so add or remove calls on
        // ArrayAdapter reach the views too.
        this(context, new ArrayList<String>(
                Arrays.asList(context.getResources().getStringArray(arrayResId))), getViewLayout, dropDownViewLayout);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = context.getLayoutInflater().inflate(dropDownViewLayout, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setTypeface(ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf"));
        // When the flag is false, the text keeps the color its layout sets. The flag is read on
        // every call, so a change only applies to views built after it.
        if (dropDownViewDark) {
            textView.setTextColor(context.getResources().getColor(R.color.primary_text));
        }
        // position indexes stringList directly, and that is the same list the superclass counts,
        // so getCount and this lookup stay in step.
        textView.setText(stringList.get(position));
        return view;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = context.getLayoutInflater().inflate(getViewLayout, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setTypeface(ModuleUtil.getTypefaceRoboto(context, "fonts/Roboto-Light.ttf"));
        if (getViewDark) {
            textView.setTextColor(context.getResources().getColor(R.color.primary_text));
        }
        textView.setText(stringList.get(position));
        return view;
    }

    public boolean isGetViewDark() {
        return getViewDark;
    }

    public void setGetViewDark(boolean getViewDark) {
        this.getViewDark = getViewDark;
    }

    public boolean isDropDownViewDark() {
        return dropDownViewDark;
    }

    public void setDropDownViewDark(boolean dropDownViewDark) {
        this.dropDownViewDark = dropDownViewDark;
    }
}
