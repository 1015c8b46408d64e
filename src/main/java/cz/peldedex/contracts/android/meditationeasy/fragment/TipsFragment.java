/*
 * Shows three tip sections, switched by three buttons, so that one section is visible and its
 * button carries the active background. onCreateView looks up the views first and then wires them.
 * Setup marks the first button and section as active and has Picasso load ten posture images into
 * fixed ImageViews. Each click hides all sections, resets every button and then activates the
 * chosen pair. onResume reports a "Tips" screen view each time the fragment resumes.
 */
package cz.peldedex.contracts.android.meditationeasy.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import cz.peldedex.contracts.android.meditationeasy.MeditationEasyApplication;
import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.utils.GAUtils;

public class TipsFragment extends Fragment implements View.OnClickListener {

    /**
     * Button and section pairs: program with tips1, styles with tips2, postures with tips3.
     */
    private Button program;
    private Button styles;
    private Button postures;
    
    private LinearLayout tips1;
    private LinearLayout tips2;
    private LinearLayout tips3;
    
    /**
     * Image views filled by getUI and loaded in setupUI; the numeric suffixes follow the layout
     * ids.
     */
    private ImageView posturesImg1_1;
    private ImageView posturesImg1_2;
    private ImageView posturesImg1_3;
    private ImageView posturesImg1_4;
    
    private ImageView posturesImg2_1;
    private ImageView posturesImg2_2;
    private ImageView posturesImg2_3;
    private ImageView posturesImg2_4;
    
    private ImageView posturesImg3_1;
    private ImageView posturesImg3_2;
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.tips_fragment, container, false);
        getUI(root);
        setupUI();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the application object to be a MeditationEasyApplication.
        GAUtils.sendGAScreen((MeditationEasyApplication) getActivity().getApplication(), "Tips");
    }

    /**
     * Must run before setupUI, which dereferences every field found here.
     */
    private void getUI(final ViewGroup root) {
        program = (Button) root.findViewById(R.id.program);
        styles = (Button) root.findViewById(R.id.styles);
        postures = (Button) root.findViewById(R.id.postures);
        
        tips1 = (LinearLayout) root.findViewById(R.id.tips1);
        tips2 = (LinearLayout) root.findViewById(R.id.tips2);
        tips3 = (LinearLayout) root.findViewById(R.id.tips3);
        
        posturesImg1_1 = (ImageView) root.findViewById(R.id.postures_img1_1);
        posturesImg1_2 = (ImageView) root.findViewById(R.id.postures_img1_2);
        posturesImg1_3 = (ImageView) root.findViewById(R.id.postures_img1_3);
        posturesImg1_4 = (ImageView) root.findViewById(R.id.postures_img1_4);
        
        posturesImg2_1 = (ImageView) root.findViewById(R.id.postures_img2_1);
        posturesImg2_2 = (ImageView) root.findViewById(R.id.postures_img2_2);
        posturesImg2_3 = (ImageView) root.findViewById(R.id.postures_img2_3);
        posturesImg2_4 = (ImageView) root.findViewById(R.id.postures_img2_4);
        
        posturesImg3_1 = (ImageView) root.findViewById(R.id.postures_img3_1);
        posturesImg3_2 = (ImageView) root.findViewById(R.id.postures_img3_2);
    }

    private void setupUI() {
        program.setOnClickListener(this);
        styles.setOnClickListener(this);
        postures.setOnClickListener(this);
        
        // Starting state: program active and tips1 shown. tips2 and tips3 keep whatever visibility
        // the layout gives them until a button is clicked.
        program.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg_active));
        tips1.setVisibility(View.VISIBLE);
        
        // fit() waits until the view is measured and scales the image to its size; centerCrop then
        // fills the view and trims the overflow.
        Picasso.get()
                .load(R.drawable.a_und_k158)
                .fit()
                .centerCrop()
                .into(posturesImg1_1);
        
        Picasso.get()
                .load(R.drawable.a_und_k182)
                .fit()
                .centerCrop()
                .into(posturesImg1_2);
        
        Picasso.get()
                .load(R.drawable.a_und_k204)
                .fit()
                .centerCrop()
                .into(posturesImg1_3);
        
        Picasso.get()
                .load(R.drawable.a_und_k207)
                .fit()
                .centerCrop()
                .into(posturesImg1_4);
        
        Picasso.get()
                .load(R.drawable.a_und_k212)
                .fit()
                .centerCrop()
                .into(posturesImg2_1);
        
        Picasso.get()
                .load(R.drawable.a_und_k213)
                .fit()
                .centerCrop()
                .into(posturesImg2_2);
        
        Picasso.get()
                .load(R.drawable.a_und_k215)
                .fit()
                .centerCrop()
                .into(posturesImg2_3);
        
        Picasso.get()
                .load(R.drawable.a_und_k220)
                .fit()
                .centerCrop()
                .into(posturesImg2_4);
        
        // The third group has only two images, matching the two views declared for it.
        Picasso.get()
                .load(R.drawable.a_und_k224)
                .fit()
                .centerCrop()
                .into(posturesImg3_1);
        
        Picasso.get()
                .load(R.drawable.a_und_k237)
                .fit()
                .centerCrop()
                .into(posturesImg3_2);
    }

    /**
     * Clears all three sections and button backgrounds; callers then activate one pair. Calling it
     * after the activation would undo that activation.
     */
    private void hideTips() {
        tips1.setVisibility(View.GONE);
        tips2.setVisibility(View.GONE);
        tips3.setVisibility(View.GONE);
        
        program.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg));
        styles.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg));
        postures.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg));
    }
    
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; ids other than the three buttons do nothing.
        switch (view.getId()) {
            case R.id.program:
                hideTips();
                program.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg_active));
                tips1.setVisibility(View.VISIBLE);
                break;
                
            case R.id.styles:
                hideTips();
                styles.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg_active));
                tips2.setVisibility(View.VISIBLE);
                break;
                
            case R.id.postures:
                hideTips();
                postures.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_round_button_bg_active));
                tips3.setVisibility(View.VISIBLE);
                break;
                
            default: break;
        }
    }

}
