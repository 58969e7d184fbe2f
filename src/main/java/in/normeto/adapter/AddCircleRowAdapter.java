/*
 * Shows a filterable list of circles, each a JSON object, with a plus icon on every row. Tapping
 * the icon opens a confirmation dialog. Confirming it swaps that dialog for a processing dialog
 * and passes the circle's id and name to addToCircle. getFilter matches typed text against each
 * circle's name and alternate name, taken from the full list. The matches replace the list that
 * getView and getCount read, and are also written to AddCircleActivity.filteredList.
 * displayAddCircleRequest runs after every filter pass.
 */
package in.normeto.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import in.normeto.R;
import in.normeto.activity.AddCircleActivity;
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.SweetAlertDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCircleRowAdapter extends ArrayAdapter<JSONObject> implements Filterable {
    /**
     * Full list that every filter pass searches; it is never reassigned after construction.
     */
    List<JSONObject> allCirclesList;
    /**
     * Rows currently shown. It starts as the same list object as allCirclesList, is replaced by
     * each filter result, and can become null.
     */
    List<JSONObject> filteredCirclesList;
    private Activity context;


    public AddCircleRowAdapter(Activity context, List<JSONObject> circlesList) {
        super(context, R.layout.adapter_circle_row, circlesList);
        this.context = context;
        this.allCirclesList = circlesList;
        this.filteredCirclesList = circlesList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        // Inflation and view lookup run only when no recycled row is passed in. The holder is then
        // kept in the view's tag, and the plus icon is set only here because every row shares it.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_circle_row, parent, false);
            holder = new ViewHolder();
            holder.circleName = (TextView) rowView
                    .findViewById(R.id.circleName);
            holder.userStatus = (TextView) rowView.findViewById(R.id.userStatus);
            holder.addToCircle = (ImageView) rowView.findViewById(R.id.manageCircle);
            holder.addToCircle.setImageDrawable(context.getResources().getDrawable(R.drawable.plus_empty_green));
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        try {
            // Position indexes the filtered list, matching the count that getCount reports.
            JSONObject circleObject = filteredCirclesList.get(position);
            String alternateName = circleObject.getString(ConstantsUtil.ALTERNATE_NAME_STRING);
            // An empty alternate name falls back to the plain name, so "" shows the name field
            // instead.
            holder.circleName.setText(alternateName.isEmpty() ? circleObject
                    .getString(ConstantsUtil.NAME_STRING) : circleObject
                    .getString(ConstantsUtil.ALTERNATE_NAME_STRING));
            holder.userStatus.setVisibility(View.GONE);
        } catch (JSONException e) {
            if (MyApplicationUtil.isDebugMode()) {
                e.printStackTrace();
            }
        }
        // The listener is replaced on every bind, so a recycled row acts on its current position,
        // not the one it was first built for.
        holder.addToCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String contentText = "Have you either studied or worked at " + holder.circleName.getText() + "?";
                SweetAlertDialog dialog = SweetAlertDialogUtil.createActionDialog(context, SweetAlertDialog.SUCCESS_TYPE, "Are you sure?", contentText, "Yes, :)");
                dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // The confirmation dialog is closed before the processing dialog opens. If
                        // the id or name is missing, the catch below closes the processing dialog
                        // again so it does not stay on screen.
                        SweetAlertDialogUtil.dismissActionDialog();
                        SweetAlertDialogUtil.createProcessingDialog(context, "Processing your Request...");
                        try {
                            String circle_id = filteredCirclesList.get(position).getString(ConstantsUtil.ID_STRING);
                            String name = filteredCirclesList.get(position).getString(ConstantsUtil.NAME_STRING);
                            addToCircle(circle_id, name);
                        } catch (JSONException e) {
                            SweetAlertDialogUtil.dismissProcessingDialog();
                            if (MyApplicationUtil.isDebugMode()) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).show();
            }

        });
        return rowView;
    }

    public void displayAddCircleRequest() {
        return;
    }


    public void addToCircle(String circle_id, String name) {
        return;
    }


    /**
     * A null constraint leaves FilterResults.values null. publishResults stores that null here, so
     * this check turns it into zero rows instead of an exception.
     */
    public int getCount() {
        return filteredCirclesList == null ? 0 : filteredCirclesList.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                if (results != null) {
                    // The same list object is also stored in the activity's static field, so both
                    // sides see identical filtered rows.
                    filteredCirclesList = (List<JSONObject>) results.values;
                    AddCircleActivity.filteredList = filteredCirclesList;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
                displayAddCircleRequest();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // With a null constraint no search runs and the returned results carry null values
                // and a count of 0.
                if (constraint != null) {
                    String filterString = constraint.toString();
                    JSONObject circleObject = null;
                    List<JSONObject> filteredList = new ArrayList<>();
                    for (int i = 0; i < allCirclesList.size(); i++) {
                        try {
                            circleObject = allCirclesList.get(i);
                            String name = circleObject.getString(ConstantsUtil.NAME_STRING);
                            String alternate_name = circleObject.getString(ConstantsUtil.ALTERNATE_NAME_STRING);
                            // Case-insensitive substring match on either name, so "own" matches
                            // "Model Town". An empty string matches every entry. Entries missing
                            // either key throw and are left out.
                            if (name.toLowerCase().contains(filterString.toLowerCase()) || alternate_name.toLowerCase().contains(filterString.toLowerCase())) {
                                filteredList.add(circleObject);
                            }
                        } catch (JSONException e) {
                            if (MyApplicationUtil.isDebugMode()) {
                                e.printStackTrace();
                            }
                        }

                    }
                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                }
                return filterResults;
            }
        };
        return filter;
    }

    static class ViewHolder {
        TextView circleName;
        TextView userStatus;
        ImageView addToCircle;
    }
}
