/*
 * Lists circles held as JSON objects, shows each one's display name with a join button, and
 * supports case-insensitive search over the names. Two lists are kept: the full list given to the
 * constructor, which the filter searches, and the filtered list, which getCount and getView read
 * and which publishResults replaces; both start as the same list object. Tapping a row's button
 * opens a confirmation dialog, and confirming swaps it for a processing dialog and passes the
 * circle's id and name to addToCircle, which does nothing here. The processing dialog is dismissed
 * here only when reading the id or name fails.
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
import in.normeto.util.ConstantsUtil;
import in.normeto.util.MyApplicationUtil;
import in.normeto.util.SweetAlertDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TestCircleAdapter extends ArrayAdapter<JSONObject> implements Filterable {
    private Activity context;
    List<JSONObject> allCirclesList;
    List<JSONObject> filteredCirclesList;
    
    /**
     * Caches a row's views in the row's tag so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
    	TextView circleName;
    	TextView userStatus;
    	ImageView addToCircle;
    }

    public TestCircleAdapter(Activity context, List<JSONObject> allCirclesList) {
        super(context,R.layout.adapter_circle_row, allCirclesList);
        this.context = context;
        this.allCirclesList = allCirclesList;
        this.filteredCirclesList = allCirclesList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.adapter_circle_row, parent, false);
            
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.circleName = (TextView) rowView.findViewById(R.id.circleName);
            viewHolder.userStatus = (TextView) rowView.findViewById(R.id.userStatus);
            viewHolder.addToCircle = (ImageView) rowView.findViewById(R.id.manageCircle);
            // Set only when a row is first inflated; recycled rows keep this icon.
            viewHolder.addToCircle.setImageDrawable(context.getResources().getDrawable(R.drawable.plus_empty_green));
            rowView.setTag(viewHolder);
        }

        // fill data
        final ViewHolder holder = (ViewHolder) rowView.getTag();
        try {
			JSONObject circleObject = filteredCirclesList.get(position);
			// Shows the alternate name unless it is empty, falling back to the name; a missing key
			// throws and leaves a recycled row's previous text in place.
			holder.circleName.setText(circleObject.getString(ConstantsUtil.ALTERNATE_NAME_STRING).isEmpty()?
					circleObject.getString(ConstantsUtil.NAME_STRING):
						circleObject.getString(ConstantsUtil.ALTERNATE_NAME_STRING));
			holder.userStatus.setVisibility(View.GONE);
		} 
        catch (JSONException e) {
        	if(MyApplicationUtil.isDebugMode())
        		e.printStackTrace();
		}
        // Reattached on every call so a recycled row acts on its current position rather than the
        // one it was created for.
        holder.addToCircle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String contentText = "Do you want to join "+holder.circleName.getText();
				SweetAlertDialogUtil.createActionDialog(TestCircleAdapter.this.context,SweetAlertDialog.SUCCESS_TYPE,"Are you sure?",contentText,"Yes, :)").
				setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								SweetAlertDialogUtil.dismissActionDialog();
								SweetAlertDialogUtil.createProcessingDialog(TestCircleAdapter.this.context, "Processing your Request...");
								try {
									// The list is read when the user confirms, and the plain name
									// is passed on even when the row displayed the alternate name.
									String circleId = filteredCirclesList.get(position).getString(ConstantsUtil.ID_STRING);
									String circleNameString = filteredCirclesList.get(position).getString(ConstantsUtil.NAME_STRING);
									addToCircle(circleId, circleNameString);
								} catch (JSONException e) {
									SweetAlertDialogUtil.dismissProcessingDialog();
									if(MyApplicationUtil.isDebugMode())
										e.printStackTrace();
								}
				                
				            }
				        }).show();
			}
		});      
        return rowView;
    }
    
    @Override
    public int getCount() {
        // Counts the filtered list rather than the list held by the ArrayAdapter superclass, so
        // the row count follows the current filter.
        return filteredCirclesList.size();
    }
        
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,FilterResults results) {

                // A null constraint leaves values null, so the current filtered list is kept and
                // the view is only invalidated.
                if (results != null && results.values != null) {
                	filteredCirclesList = (List<JSONObject>) results.values;
                    // refresh the list with filtered data
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // match the constraint against name and alternate name, case-insensitively
                    String constraintString = constraint.toString();
                    List<JSONObject> resultList = new ArrayList<JSONObject>();
                    // Objects lacking either name key throw and are skipped, so they never appear
                    // in results; "run" matches a name of "Morning Runners", and an empty
                    // constraint matches every object that has both keys.
                    for (JSONObject circleObject : allCirclesList) {
						try {
							String circleName = circleObject.getString(ConstantsUtil.NAME_STRING);
							String circleAlternateName = circleObject.getString(ConstantsUtil.ALTERNATE_NAME_STRING);
							if(circleName.toLowerCase().contains(constraintString.toLowerCase())||
									circleAlternateName.toLowerCase().contains(constraintString.toLowerCase())){
								resultList.add(circleObject);
							}
						} catch (JSONException e) {
							if(MyApplicationUtil.isDebugMode())
								e.printStackTrace();
						}
						
					}

                    filterResults.values = resultList;
                    filterResults.count = resultList.size();
                }
                return filterResults;
            }
        };
        return filter;
    }
    
    /**
     * Receives the id and plain name of the circle confirmed in the dialog.
     */
    public void addToCircle(String circleId, String circleName){}
    	
}
