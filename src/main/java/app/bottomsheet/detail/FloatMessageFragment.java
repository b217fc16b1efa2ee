/*
 * Shows a floating message with an icon, both read from the fragment arguments, and a close button
 * that asks MainActivity2 to close the float fragment.
 */
package app.bottomsheet.detail;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.bottomsheet.detail.base.BaseFloatFragment;
import app.map.IconLoader;
import app.utils.StringUtils;

import org.zenvevex.map.traffic.ahwaz.R;
import org.zenvevex.neshan.activities.MainActivity2;

public class FloatMessageFragment extends BaseFloatFragment
{
    public ImageView iconView;
    public TextView messageView;
    public ImageButton closeButton;

    @Override
    public View onCreateView(LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.float_message_fragment, null);
        iconView = view.findViewById(R.id.ivIcon);
        messageView = view.findViewById(R.id.tvMessage);
        closeButton = view.findViewById(R.id.ibClose);

        return view;
    }

    @Override
    public void setListeners()
    {
        closeButton.setOnClickListener(this::onCloseClick);
    }

    @Override
    public void init()
    {
        // A non-blank iconName is loaded by name through IconLoader. Otherwise the icon comes from
        // resId and is tinted with colorId using SRC_ATOP, which keeps its shape and paints it in
        // that color. Both ints must then name valid resources, since an absent int argument reads
        // as 0.
        String iconName = getArguments().getString("iconName");
        if (StringUtils.isNotBlank(iconName))
            iconView.setImageDrawable(IconLoader.load(getActivity(), iconName));
        else
        {
            iconView.setImageResource(getArguments().getInt("resId"));
            iconView.setColorFilter(getResources().getColor(getArguments().getInt("colorId")), PorterDuff.Mode.SRC_ATOP);
        }
        messageView.setText(getArguments().getString("message"));
    }

    @Override
    public void playEnterAnimation()
    {

    }

    /**
     * The cast assumes the host activity is a MainActivity2; any other host makes it fail.
     */
    private void onCloseClick(View view)
    {
        ((MainActivity2) getActivity()).closeFloatFragment();
    }
}
