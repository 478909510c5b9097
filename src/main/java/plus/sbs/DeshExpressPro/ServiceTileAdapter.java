/*
 * Binds RechargeItem entries to dashboard tiles in a RecyclerView, each tile an icon and a title.
 * For each label it looks for a PNG in the app's folder on external storage and shows that image
 * if the file exists. Otherwise it draws a text tile from the label's first letters. The icon's
 * view id is set to the item's service type.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;

import java.io.File;
import java.util.ArrayList;

public class ServiceTileAdapter extends RecyclerView.Adapter<ServiceTileAdapter.ServiceViewHolder> {

    private Context context;
    private ArrayList<RechargeItem> items = new ArrayList<>();
    private String imageDirectory;

    public ServiceTileAdapter(Context context,ArrayList<RechargeItem> items) {
        this.context = context;
        this.items = items;
        // Absolute external storage path followed by /Android/data/, the package name and /images,
        // built once per adapter.
        this.imageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/images";
    }



    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_dashboard, parent, false);
        return new ServiceViewHolder(view);
    }




    @Override
    public void onBindViewHolder(final ServiceViewHolder holder, int position) {
        RechargeItem recharge = items.get(position);
        String label = recharge.getLabel();
        // The icon's view id becomes the service type, so the service can be read back from the
        // view with getId.
        holder.icon.setId(recharge.getServiceType());
        holder.title.setText(label);
        // File name comes from the label, lowercased with spaces removed: "Mobile Recharge"
        // becomes mobilerecharge.png in the image folder.
        String imageFileName = label.toLowerCase().replaceAll(" ","");
        String imageLocation = imageDirectory + "/" + imageFileName + ".png";

        File imageFile = new File(imageLocation);
        // Both branches set the title color, background, image and padding, so a recycled holder
        // never keeps settings from another tile.
        if(imageFile.exists()) {
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.service_default_color));

            holder.icon.setBackgroundResource(R.drawable.button_background_service);
            Bitmap bitmap = BitmapFactory.decodeFile(imageLocation);
            holder.icon.setImageBitmap(bitmap);
            holder.icon.setPadding(8, 8, 8, 8);
        } else {
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.service_default_color));
            holder.icon.setBackgroundResource(R.drawable.button_background_service_defult);

            String compactLabel = recharge.getLabel().replaceAll(" ","");
            // Up to three characters of the label without spaces: "Bill Pay" gives "Bil", "TV"
            // gives "TV", and an empty label gives an empty tile.
            String initials = compactLabel.substring(0, Math.min(3, compactLabel.length()));

            // Text tile built from the first letters of the label
            TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
            builder.textColor(Color.WHITE);
            builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            builder.bold();

            // Transparent fill lets the background resource set above show behind the white
            // letters.
            TextDrawable tile = builder.endConfig().buildRect(initials, Color.TRANSPARENT);
            holder.icon.setImageDrawable(tile);
            holder.icon.setPadding(20, 20, 20, 20);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        return (null != items ? items.size() : 0);
    }

    /**
     * View holder to display each cell.
     *
     */
    public class ServiceViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public ServiceViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
        }
    }
}
