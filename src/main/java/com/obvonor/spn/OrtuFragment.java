/*
 * Fragment that shows the parent's name and occupation read from the "parent_name" and "pekerjaan"
 * keys of the JSON that login stored under "data" in the "DataUser" preferences.
 */
package com.obvonor.spn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvonor.spn.font.RobotoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class OrtuFragment extends Fragment {
    RobotoTextView name, pekerjaan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_ortu, container, false);

        name = (RobotoTextView) rootView.findViewById(R.id.name);
        pekerjaan = (RobotoTextView) rootView.findViewById(R.id.pekerjaan);


        //initialize sharedPref
        SharedPreferences prefs = getActivity().getSharedPreferences("DataUser", Context.MODE_PRIVATE);

        //retrieve json data
        JSONObject data;
        try {
            // With no stored data "{}" is parsed; name is set before pekerjaan, so a missing
            // "pekerjaan" key leaves the name filled and only the occupation unset.
            data = new JSONObject(prefs.getString("data", "{}"));

            Log.d("data", data.toString());


            name.setText(data.getString("parent_name"));
            pekerjaan.setText(data.getString("pekerjaan"));


        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        return rootView;
    }
}
