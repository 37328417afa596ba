/*
 * Supplies the views for a country picker backed by a list of CountryFlag items. Rows in the open
 * list show a flag and a full name, while the closed selector shows only the flag. Each view
 * method reuses the recycled row when one is passed in and otherwise inflates a layout. It fills
 * the row only when the position falls inside the list.
 */
package io.jalvibex.proximity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.jalvibex.proximity.R;
import io.jalvibex.proximity.model.CountryFlag;

import java.util.List;

public class CountriesAdapter extends ArrayAdapter<CountryFlag> {

    /**
     * Same list handed to the superclass, read directly here to fill each row.
     */
    private final List<CountryFlag> languages;
    private Context context;

    public CountriesAdapter(Context context, List<CountryFlag> languages){
        super(context, R.layout.row_country_flag, languages);
        this.languages = languages;
        this.context = context;
    }

    @NonNull
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.row_country_flag, null);
        }

        ImageView languageFlag = row.findViewById(R.id.row_country_flag_img);
        TextView languageName = row.findViewById(R.id.row_country_flag_text);

        // A position at or past the size, e.g. 5 in a five-item list, leaves the row's views
        // unchanged.
        if (languages != null && position < languages.size()){
            languageFlag.setImageResource(languages.get(position).imgCountryFlag);
            languageName.setText(String.valueOf(languages.get(position).fullName));
        }

        return row;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The closed selector uses a separate layout holding only the flag image, so no name
            // text is set below.
            row = inflater.inflate(R.layout.row_country_flag_selected, null);
        }

        ImageView languageFlag = row.findViewById(R.id.row_country_flag_selected_img);

        if (languages != null && position < languages.size()){
            languageFlag.setImageResource(languages.get(position).imgCountryFlag);
        }

        return row;
    }


}
