/*
 * Shows a confirmation screen with back and resend buttons. Resend posts the Facebook login
 * request again, using the token cached in preferences, with this activity as the listener. A 409
 * reply shows a toast saying the merge email was sent.
 */
package cz.peldedex.contracts.android.meditationeasy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.johnpersano.supertoasts.SuperToast;

import cz.peldedex.contracts.android.meditationeasy.R;
import cz.peldedex.contracts.android.meditationeasy.factory.RequestFactory;
import cz.peldedex.contracts.android.meditationeasy.service.MyRequestService;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

public class MergeAccountsActivity extends BaseActivity implements View.OnClickListener {

	private Button resend;
	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_confirm_activity);
		getUI();
		setupUI();
	}
	
	private void getUI(){
		resend = (Button) findViewById(R.id.resend);
		back = (ImageView) findViewById(R.id.back);
	}
	
	private void setupUI(){
		back.setOnClickListener(this);
		resend.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
		break;
		case R.id.resend:
			// Reuses the cached token, so no new Facebook login takes place.
			JsonObjectRequest request = RequestFactory.postFbLogin(this,
					SharedPrefUtils.getInstance(this).getFbTokenCache(), this);
			MyRequestService.getRequestQueue().add(request);
		break;
		}
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		 // networkResponse is null for Volley errors without a server reply, such as timeouts;
		 // those go to the base handler.
		 NetworkResponse r = error.networkResponse;
		 
		 // 409 is treated as "merge email sent". Other errors go to the base handler.
		 if(r != null && r.statusCode == 409){
			 SuperToast.create(this,
					 getString(R.string.merge_email_sent), SuperToast.Duration.MEDIUM).show();
		 } else {
			 super.onErrorResponse(error);
		 }
	}
}
