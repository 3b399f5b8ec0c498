/*
 * Feeds an ExpandableListView from two parallel lists: groups holds one map per group, and
 * childrenByGroup holds, at the same index, the list of child maps for that group. Each row shows
 * the map value stored under groupNameKey or childNameKey. Both lists are kept by reference, and
 * groups and childrenByGroup must have the same length for every group index to resolve.
 */
package tw.org.fennefen.phonereg.util.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tw.org.fennefen.phonereg.R;

public class GroupedListAdapter extends BaseExpandableListAdapter {
    /**
     * Scratch reference overwritten on each getChildView call; it carries no state between calls.
     */
    private List<Map<String, String>> currentChildren;
    private List<Map<String, String>> groups;
    private List<List<Map<String, String>>> childrenByGroup;
    private String groupNameKey;
    private String childNameKey;
    private LayoutInflater inflater;

    /**
     * The context is used only to obtain the layout inflater.
     */
    public GroupedListAdapter(Context context, List<Map<String, String>> groups, List<List<Map<String, String>>> childrenByGroup, String groupNameKey, String childNameKey) {
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        this.groupNameKey = groupNameKey;
        this.childNameKey = childNameKey;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenByGroup.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        currentChildren = childrenByGroup.get(groupPosition);
        // Recycled row views are reused; a new row is inflated only when none is given.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_expandable_list_child, null);
        TextView childTextView = (TextView) convertView.findViewById(R.id.childto);
        // A child map without childNameKey yields null, which the TextView shows as empty text.
        childTextView.setText(currentChildren.get(childPosition).get(childNameKey));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenByGroup.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.item_expandable_list_group, null);
        CheckedTextView groupCheckedTextView = (CheckedTextView) convertView.findViewById(R.id.groupto);
        groupCheckedTextView.setText(groups.get(groupPosition).get(groupNameKey));
        // The checked state mirrors expansion, so a checkmark-style indicator in the group layout
        // follows open and closed state.
        groupCheckedTextView.setChecked(isExpanded);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child clicks reach the list's child click listener.
        return true;
    }
}
