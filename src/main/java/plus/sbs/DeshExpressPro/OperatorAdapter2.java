/*
 * Shows operator buttons in a RecyclerView, each with a name and an image. The image is a PNG from
 * the app's external images folder or, when that file is missing, a text drawable of the name's
 * first letters. The folder path is built once in the constructor and reused by every bind. Both
 * branches of the bind set the background, image and padding, so a recycled row does not keep the
 * previous operator's look.
 */
package plus.sbs.DeshExpressPro;

import android.content.Context;
import android.graphics.BitmapFactory;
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

public class OperatorAdapter2 extends RecyclerView.Adapter<OperatorAdapter2.OperatorViewHolder> {

    private ArrayList<PackOperatorItem> operators = new ArrayList<>();
    private Context context;
    private String imagesDirectory;

    public OperatorAdapter2(Context context, ArrayList<PackOperatorItem> list) {
        this.context = context;
        this.operators = list;
        // The path is <external storage>/Android/data/<package>/images. Files there are looked up
        // by a name derived from the operator name.
        imagesDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/images";
    }

    public class OperatorViewHolder extends RecyclerView.ViewHolder {

        public ImageView operatorImage;
        public TextView operatorName;

        public OperatorViewHolder(View view) {
            super(view);


            operatorImage = (ImageView) view.findViewById(R.id.operator_image);
            operatorName = (TextView) view.findViewById(R.id.operator_name);

        }
    }

    @Override
    public int getItemCount() {
        return (operators != null ? operators.size() : 0);
    }

    @Override
    public void onBindViewHolder(OperatorViewHolder holder, int position) {


        PackOperatorItem operatorItem = operators.get(position);
        String operatorId = operatorItem.getId();
        String operatorName = operatorItem.getName();


        // The operator id must be a decimal integer string, since it becomes the image view's view
        // id. A non-numeric id throws NumberFormatException.
        holder.operatorImage.setId(Integer.parseInt(operatorId));
        holder.operatorName.setText(operatorName);
        holder.operatorName.setTextColor(ContextCompat.getColor(context, R.color.operator_default_color));


        // Lower-cases the name and drops spaces, hyphens and underscores, so "My Op-Net_2" looks
        // for myopnet2.png.
        String imageName = operatorName.toLowerCase().replaceAll(" ", "").replaceAll("-", "").replaceAll("_", "");
        String imagePathStr = imagesDirectory + "/" + imageName + ".png";
        File imageFile = new File(imagePathStr);
        if (imageFile.exists()) {
            holder.operatorImage.setBackgroundResource(R.drawable.button_background_operator);
            holder.operatorImage.setImageBitmap(BitmapFactory.decodeFile(imagePathStr));
            // Padding is in pixels: a stored image gets 8 on each side and the letter drawable
            // gets 20.
            holder.operatorImage.setPadding(8, 8, 8, 8);

        } else {


            holder.operatorImage.setBackgroundResource(R.drawable.button_background_operator_defult);

            // No stored image: draw the first letters of the operator name instead
            String initials = operatorItem.getName().replaceAll(" ", "");
            // Keeps at most three characters, so "My Op" becomes "MyOp" and then "MyO". A
            // two-letter name keeps both letters, and an empty name draws no text.
            initials = initials.substring(0, Math.min(3, initials.length()));
            TextDrawable.IConfigBuilder builder = TextDrawable.builder().beginConfig();
            // -1 is 0xFFFFFFFF, which is opaque white in ARGB.
            builder.textColor(-1);
            builder.useFont(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            builder.bold();
            // Fill colour 0 is fully transparent, so the default background resource set above
            // shows behind the letters.
            TextDrawable drawable = builder.endConfig().buildRect(initials, 0);

            holder.operatorImage.setImageDrawable(drawable);

            holder.operatorImage.setPadding(20, 20, 20, 20);
        }


    }

    @Override
    public OperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row_operator_pack, parent, false);
        return new OperatorViewHolder(itemView);
    }
}
