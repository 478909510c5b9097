/*
 * Shows a paged list of distributors in a RecyclerView, where a null entry in the list stands for
 * a loading row rather than a distributor. The constructor attaches an endless-scroll listener to
 * a LinearLayoutManager. That listener calls the load-more callback once the last visible row
 * comes within five rows of the end, then marks the adapter as loading so further scrolling does
 * not call it again. getItemViewType returns 1 for a distributor and 0 for a null entry,
 * onCreateViewHolder inflates the matching row or progress layout, and onBindViewHolder fills
 * whichever holder it receives.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class DistributorAdapter extends RecyclerView.Adapter{

	/**
	 * The list passed to the constructor replaces this one, and any null entries in it are shown
	 * as progress rows.
	 */
	private ArrayList<Distributor> items = new ArrayList<Distributor>();
	private OnLoadMoreListener loadMoreListener;
	/**
	 * Set once the callback fires; while it is true, scrolling does not call the callback again.
	 */
	private boolean isLoading;
    private int totalItemCount, lastVisibleItem;
    /**
     * How close to the end, in rows, scrolling may get before more rows are requested.
     */
    private int visibleThreshold = 5;
	
	public DistributorAdapter(Context context, ArrayList<Distributor> items, RecyclerView recyclerView) {
		this.items = items;
		
	    // With any other layout manager no scroll listener is added, so loading more is never
	    // triggered.
	    if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
	    	
	    	final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
	            
    	    //add endless scroller
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);                    
                    
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    
                    // E.g. with 20 items and row 15 last visible, 15 + 5 = 20, which triggers; at
                    // row 14 the sum is 19, below 20, and nothing happens.
                    if (!isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        if (loadMoreListener != null) {
                        	loadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            });            
	    }
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so no positions are ever asked of it.
		return (items != null ? items.size() : 0);
	}
	
	@Override
	public int getItemViewType(int position) {
	   return (items.get(position) != null ? 1 : 0);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    RecyclerView.ViewHolder vh;
	    if(viewType == 1) {
	    	View view = LayoutInflater.from(parent.getContext())
	        		.inflate(R.layout.item_row_distributor, parent, false);
	        vh = new DistributorHolder(view);
	        
	    } else {
	        View view = LayoutInflater.from(parent.getContext())
	        		.inflate(R.layout.progress_item, parent, false);
	        vh = new ProgressHolder(view);	
	    }
	    return vh;       	
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if(holder instanceof DistributorHolder) {
			Distributor distributor = items.get(position);
			String name = distributor.getName();
			String mobile = distributor.getMobile();
			String address = distributor.getAddress();
			String city = distributor.getCity();
			String state = distributor.getState();
			String country = distributor.getCountry();
			
			((DistributorHolder)holder).nameView.setText(name);
			((DistributorHolder)holder).mobileView.setText(mobile);
			((DistributorHolder)holder).addressView.setText(address+", "+city+"\n"+state+", "+country);
			((DistributorHolder)holder).distributor = distributor;
					
		} else {
			((ProgressHolder)holder).progressBar.setIndeterminate(true);	
		}
	}

	public class DistributorHolder extends RecyclerView.ViewHolder {
	    public TextView nameView;
	    public TextView mobileView;
	    public TextView addressView;
	    public Distributor distributor;

	    public DistributorHolder(View view) {
	        super(view);	        
	        nameView = (TextView)view.findViewById(R.id.tv_name);
	        mobileView = (TextView)view.findViewById(R.id.tv_mobile);
	        addressView = (TextView)view.findViewById(R.id.tv_address);
	    }
	}

	public static class ProgressHolder extends RecyclerView.ViewHolder {
	    public ProgressBar progressBar;

	    public ProgressHolder(View view) {
	        super(view);	        
	        progressBar = (ProgressBar)view.findViewById(R.id.progressBar1);
	    }
	}
}
