/*
 * Spinner adapter over a String array that shows placeholder text in slot 0 until the drop-down
 * first opens, then puts the real first entry back. The constructor saves objects[0] and
 * overwrites it with the placeholder. The first getDropDownView call restores it, and every row is
 * built by getCustomView from the current array contents.
 */
package com.zalrebex.wispapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrebex.wispapp.R;

public class ContactsSpinerAdapter extends ArrayAdapter<String>{
    Context context;
    String[] objects;
    /**
     * Holds the original first entry while the placeholder occupies objects[0].
     */
    String firstElement ;
    boolean isFirstTime;


    public ContactsSpinerAdapter(Context context, int resource, String[] objects,String myText) {
        super(context, resource, objects);
        this.context = context;
        this.objects = objects;
        isFirstTime=true;
        setDefaultText(myText);
    }

    @Override
    public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        if (isFirstTime){
            // Runs once per adapter; after this the closed spinner also shows the restored entry,
            // since both paths read the same array.
            objects[0]=firstElement;
            isFirstTime=false;
        }
        return getCustomView(position, convertView, parent);
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
         notifyDataSetChanged();
        return getCustomView(position, convertView, parent);
    }

    public void setDefaultText(String myText){
        firstElement=objects[0];
        objects[0]=myText;
    }

    // Builds the view for a single row
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // Inflating the layout for the custom Spinner
         LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so hiding the text below
        // never carries over to another row.
        View layout = inflater.inflate(R.layout.tremps_spinner_row, parent, false);

        // Declaring and Typecasting the textview in the inflated layout
        TextView rowText = (TextView) layout
                .findViewById(R.id.tremps_spinner_text);

        // Setting the text using the array
        if (objects[position].length()>0){
        rowText.setText(objects[position]);}
        else {
            rowText.setVisibility(View.GONE);
        }


        return layout;
    }
}
