/*
 * Shows a horizontal strip of tags, held in a JSONArray of objects with tag_id and tag_name, that
 * can end in one "add tag" cell. The constructor attaches the adapter and a horizontal
 * LinearLayoutManager to the given RecyclerView, so constructing it wires the list. setData then
 * supplies the array and says whether the add cell is wanted. Taps go to a TagListener: a tag cell
 * reports its id and name, and the add cell asks for a new tag. Long presses are reported only
 * when AppUtils.debug is set.
 */
package com.calnovia.gigiprikol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsAdapter extends RecyclerView .Adapter<RecyclerView.ViewHolder> {
    private RecyclerView rv;

    private LayoutInflater mInflater;
    LinearLayoutManager mLayoutManager;
    /**
     * Shared by reference with whoever calls setData. Appending to that same array and calling
     * notifyDataSetChanged updates the strip without another setData.
     */
    JSONArray data=null;
    boolean fg_add=false;
    TagListener listener=null;
    /**
     * Upper bound on tags before the "add tag" slot is hidden; 20 when AppUtils.debug is set, and
     * callers may overwrite it after construction.
     */
    int max_tags_cnt=4;
    /**
     * Picks the cell layout in onCreateViewHolder: 1 selects shorts_tag and any other value
     * selects item_tag. When it is 0, tag cells also get the green text color.
     */
    int type=0;
    Context context;

    public TagsAdapter(RecyclerView recyclerView, int type) {
        this.type=type;
        if(AppUtils.debug)
            max_tags_cnt=20;
        rv=recyclerView;
        context=recyclerView.getContext();
        mInflater = LayoutInflater.from(recyclerView.getContext());
        recyclerView.setAdapter(this);

        mLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        mLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(mLayoutManager);

    }

    @Override
    public int getItemCount() {
        // With no array the strip holds only the add cell, or nothing when fg_add is false.
        if(data==null)
         return fg_add ? 1 : 0;
        int n=data.length();
        // extra slot for the "add tag" item while below the limit
        if(n<max_tags_cnt && fg_add)
          n+=1;
        // For example, with max_tags_cnt 4 and fg_add set, 3 tags give 4 items, the last being the
        // add cell. With 4 tags the count is still 4 and there is no add cell.
        return n;
    }

    /**
     * Builds a query-string fragment with one &tags[]=name pair per tag, in array order: tags cat
     * and dog give "&tags[]=cat&tags[]=dog". Any failure, including a null array or a record
     * without tag_name, returns an empty string rather than a partial one.
     */
    public String getTagString(){
        String str="";
        try
        {
            for(int i=0;i<data.length();i++){
                JSONObject rec = data.getJSONObject(i);
                str+="&tags[]="+rec.getString("tag_name");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "";
        }
        return str;
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder h, int i) {
        TagViewHolder holder=(TagViewHolder)h;
        try {
            // A position equal to the array length is the extra slot counted by getItemCount, so
            // it becomes the add prompt. With a null array the only slot is that prompt.
            if(data==null || i==data.length() ){
              holder.tagText.setText(R.string.str_tag_add_ask);
              holder.rootView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      if(listener!=null)
                        listener.askAddTag();
                    }
             });
            }
            else {
                if(type==0) {
                    holder.tagText.setTextColor(context.getResources().getColor(R.color.colorGreenSelected));
                }
                JSONObject rec = data.getJSONObject(i);

                // Kept in final locals so the click listeners created below capture this row's
                // values instead of reading the array later.
                final int tagId=rec.getInt("tag_id");
                final String tagName=rec.getString("tag_name");
                holder.tagText.setText("#"+tagName );

                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener!=null)
                          listener.doLoadList(tagId, tagName);
                    }
                });
                // Long-press handling is attached only when AppUtils.debug is set. It consumes the
                // event only when a listener is present.
                if(AppUtils.debug) {
                    holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if(listener!=null) {
                                listener.doLongClick(tagId, tagName);
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        }
        catch (Exception ex)
        {
            // A record missing tag_id or tag_name is only logged, and the cell keeps whatever was
            // set before the failure.
            ex.printStackTrace();
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent,  int viewType) {

        View view;
        if(type==1){
            view = mInflater.inflate(R.layout.shorts_tag, parent, false);
        }
        else{
            view = mInflater.inflate(R.layout.item_tag, parent, false);
        }
        return new TagViewHolder(view);
    }


    class TagViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView tagText;

        /**
         * Both layouts must contain a view with id txtTag, since every bind writes to it.
         */
        TagViewHolder( View v) {
            super(v);
            this.rootView=v;
            tagText=v.findViewById(R.id.txtTag);
        }
    }

    /**
     * Stores the array itself rather than a copy, then rebinds every cell.
     */
    public void setData(JSONArray data, boolean fg_add){
        this.data=data;
        this.fg_add=fg_add;
        notifyDataSetChanged();
    }
    public void setOnLoadList(TagListener listener)
    {
        this.listener=listener;
    }

    public interface TagListener{
        void doLoadList(int id, String name);
        void askAddTag();

        void doLongClick(int id, String name);

    }
}
