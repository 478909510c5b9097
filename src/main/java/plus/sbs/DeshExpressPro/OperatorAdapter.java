/*
 * Shows operators as icon-and-name tiles. A PNG in the app's images folder on external storage is
 * used when one matches the operator name; otherwise the tile gets a text badge made from the
 * first letters of the name. Every bind resets background, image and padding, so recycled tiles
 * never keep another operator's look.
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

public class OperatorAdapter extends RecyclerView.Adapter<OperatorAdapter.OperatorViewHolder> {

    private ArrayList<PackOperatorItem> items = new ArrayList<>();
    private Context context;
    /**
     * The same folder EPinScreen downloads service icons into.
     */
    private String imagesDir;


    public class OperatorViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public OperatorViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.operator_image);
            name = view.findViewById(R.id.operator_name);
        }

    }


    public OperatorAdapter(Context context, ArrayList<PackOperatorItem> res) {
        this.context = context;
        items = res;
        imagesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/images";
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(final OperatorViewHolder holder, int position) {

        PackOperatorItem operatorItem = items.get(position);

        String operatorId = operatorItem.getId();
        String operatorName = operatorItem.getName();

        // The operator id must be a decimal integer string, or Integer.parseInt throws
        // NumberFormatException; the parsed value becomes the ImageView's view id.
        holder.icon.setId(Integer.parseInt(operatorId));
        holder.name.setText(operatorName);

        holder.name.setTextColor(ContextCompat.getColor(context, R.color.operator_default_color));

        // The file name is the name lowercased with spaces, hyphens and underscores removed, for
        // example "Grameen-Phone" gives grameenphone.png.
        String imageFileName = operatorName.toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");
        String imagePath = imagesDir + "/" + imageFileName + ".png";
        File imageFile = new File(imagePath);

        // Padding is in pixels: 20 around a text badge and 8 around a real icon.
        int padding = 20;
        if (imageFile.exists()) {
            holder.icon.setBackgroundResource(R.drawable.button_background_operator);
            // Decoded on the calling thread at every bind; decodeFile returns null for a file it
            // cannot read, which leaves the image empty.
            Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath);
            holder.icon.setImageBitmap(imageBitmap);
            padding = 8;
        }else {
            holder.icon.setBackgroundResource(R.drawable.button_background_operator_defult);
            // no cached icon: draw the first letters of the name instead
            String compactName = operatorItem.getName().replaceAll(" ", "");
            // Up to three characters of the name without spaces, for example "Air tel" gives "Air"
            // and "GP" stays "GP".
            String operatorPrefix = compactName.substring(0, Math.min(3, compactName.length()));
            TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
            // -1 is 0xFFFFFFFF, opaque white.
            builder.textColor(-1);
            builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            builder.bold();
            // A transparent rectangle, so only the letters are drawn over the default background
            // resource.
            TextDrawable drawable = builder.endConfig().buildRect(operatorPrefix, Color.TRANSPARENT);
            holder.icon.setImageDrawable(drawable);
        }

        holder.icon.setPadding(padding, padding, padding, padding);
    }

    @Override
    public OperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_card_operator, parent, false);
        return new OperatorViewHolder(view);
    }




}
