/*
 * Feeds a two-level expandable list from a list of group maps and from a map of child lists keyed
 * by each group's documentName. Group rows and child rows come from two layouts that share one
 * ViewHolder, with the same icon and name ids. Every child lookup goes back through the group's
 * documentName. Children therefore appear only when that name matches a key in the children map.
 * Ids are plain positions, and hasStableIds reports false.
 */
package com.ixririx.pruksa.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.pruksa.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The neighbourhood's e-documents. Groups are folders (isFolder "Y") and loose documents, in one
 * list; a group's children are the documents of the folder, keyed by the group's documentName
 * (loose documents have an empty list). Each row shows an icon for the folder or the document
 * format, and the name.
 */
public class CustomDocumentExpandAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> groups;
    /**
     * Keyed by document name, not by position, so two groups with the same documentName share one
     * child list.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> children;
    private LayoutInflater inflater = null;

    public CustomDocumentExpandAdapter(Activity activity,
                                       ArrayList<HashMap<String, String>> groups,
                                       HashMap<String, ArrayList<HashMap<String, String>>> children) {
        this.activity = activity;
        this.groups = groups;
        this.children = children;
        // With a null activity the inflater stays null. It is only used when a row has no recycled
        // view to reuse.
        if (this.activity != null) {
            inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * Built once for each inflated row and stored as its tag. Both layouts use iv_document_icon
     * and tv_document_name, so one holder type serves groups and children.
     */
    private class ViewHolder {
        ImageView icon;
        TextView name;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public HashMap<String, String> getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose name has no entry in children, such as a loose document, reports 0
        // children. The list then never asks for its child views.
        ArrayList<HashMap<String, String>> list = children.get(getGroup(groupPosition).get("documentName"));
        return list == null ? 0 : list.size();
    }

    @Override
    public HashMap<String, String> getChild(int groupPosition, int childPosition) {
        // Relies on getChildrenCount. The list asks only for child positions below that count, and
        // the count is 0 when the name has no list.
        return children.get(getGroup(groupPosition).get("documentName")).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group, so a child id is unique only together with its
        // group position.
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.list_single_document, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.iv_document_icon);
            holder.name = (TextView) v.findViewById(R.id.tv_document_name);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        HashMap<String, String> document = getGroup(groupPosition);
        // Only the exact string "Y" marks a folder. Any other value, null included, takes the
        // format icon.
        if ("Y".equals(document.get("isFolder"))) {
            holder.icon.setImageResource(R.drawable.ic_folder);
        } else {
            holder.icon.setImageResource(getFormatIcon(document.get("documentFormat")));
        }
        holder.name.setText(document.get("documentName"));
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.list_single_document_child, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) v.findViewById(R.id.iv_document_icon);
            holder.name = (TextView) v.findViewById(R.id.tv_document_name);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        HashMap<String, String> document = getChild(groupPosition, childPosition);
        holder.icon.setImageResource(getFormatIcon(document.get("documentFormat")));
        holder.name.setText(document.get("documentName"));
        return v;
    }

    /**
     * The icon for a document format, matched by extension ignoring case as the attachment lists
     * do; links and unknown formats get the generic icon.
     */
    private static int getFormatIcon(String format) {
        if (format == null) {
            return R.drawable.resources_other;
        }
        // Lower-casing first makes "PDF" and "pdf" both map to resources_pdf. A format such as
        // "jpeg" or "gif" has no case and falls to the default icon.
        switch (format.toLowerCase()) {
            case "doc":
            case "docx":
                return R.drawable.resources_doc;
            case "xls":
            case "xlsx":
                return R.drawable.resources_excel;
            case "ppt":
            case "pptx":
                return R.drawable.resources_ppt;
            case "pdf":
                return R.drawable.resources_pdf;
            case "txt":
                return R.drawable.resources_txt;
            case "png":
            case "jpg":
                return R.drawable.resources_image;
            case "avi":
            case "flv":
            case "wmv":
            case "mov":
            case "mp4":
                return R.drawable.resources_video;
            default:
                return R.drawable.resources_other;
        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions and change whenever the group list is reordered, so they are reported
        // as not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
