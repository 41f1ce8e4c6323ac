/*
 * Collects a tenant name and a domain picked from the tenant_array resource. On enroll it starts
 * NSAgentService with an IdP-initiated request carrying both, then closes itself. The spinner
 * position and the last submitted tenant survive recreation through the saved-instance Bundle. A
 * static instance reference, set in onStart and cleared in onStop and onDestroy, lets
 * NSIdpAuthentication finish this screen while it is visible.
 */
package com.taltedex.netskopeclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Login screen where the user enters the tenant name and picks its domain.
 */
public class NSLoginActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Holds the restored or last submitted name, not the live field text. It is updated from the
     * EditText only when enroll is clicked, so onSaveInstanceState stores no unsubmitted typing.
     */
    private String mTenant = null;
    private String mDomain = null;
	/**
	 * Index into tenant_array, kept current by onItemSelected. It defaults to 0, the first domain,
	 * when no saved state exists.
	 */
	private Integer mPosition = 0;

	private final String LOG_TAG = "NSLoginActivity";

	static NSLoginActivity instance = null;

    private Uri authenticationPostUri = null;

    private static ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Thread.currentThread().setUncaughtExceptionHandler(new NSUncaughtExceptionHandler());
    	NSLogger.i("IDPCONFIG: NSLogginActivity onCreate");
        super.onCreate(savedInstanceState);

        // Non-null only when the activity is being recreated. The keys read here match those
        // written in onSaveInstanceState.
        if(savedInstanceState != null) {
        	NSLogger.d("IDPCONFIG: savedInstanceState != null");
        	mTenant = savedInstanceState.getString("tenantName", null);
        	mPosition = savedInstanceState.getInt("position", 0);
			NSLogger.d("IDPCONFIG: savedInstanceState mTenatn=" + mTenant + " mPosition=" + mPosition);
        }
        
        setContentView(R.layout.activity_login);

        final EditText tenantNameEditText = findViewById(R.id.tenantName);
        
        TextView instructionsText = findViewById(R.id.textInstructions);
        
        final Button enrollButton = findViewById(R.id.enroll);
        TextView tenantLabel = findViewById(R.id.taltedex_tenant);

	    ImageView imageView = findViewById(R.id.imageView);
	    imageView.setImageResource(R.drawable.ic_launcher);
	    
	    /* 
	     *  The enroll button starts disabled so that no request with an empty
	     *  tenant name is generated. Once some text is entered, the button is enabled.
	     */ 
	    enrollButton.setEnabled(false);
	    
	    tenantNameEditText.setHint(R.string.prompt_tenant_name);
	    
	    if (mTenant != null)
	    	tenantNameEditText.setText(mTenant);
	    tenantNameEditText.addTextChangedListener(new TextWatcher() {
		        @Override
			public void	onTextChanged (CharSequence s, int start, int before, int count) {
		            // Runs on every edit, so the button is disabled again whenever the user clears
		            // the field.
		            enrollButton.setEnabled(s.length() > 0);
		        }
		        @Override
		        public void afterTextChanged(Editable s) { }
		        @Override
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    }
	    );
	    // Returning true consumes every editor action, so the keyboard's action key neither
	    // submits nor moves focus.
	    tenantNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            	return true;
            }
        });

	    instructionsText.setText(R.string.enroll_instructions);
	    tenantLabel.setText(R.string.taltedex_tenant);
	    enrollButton.setText(R.string.action_sign_in);
        
	    enrollButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] tenantDomains = getResources().getStringArray(R.array.tenant_array);
                    mTenant = tenantNameEditText.getText().toString();
                    // The array is read again here so the domain string is exactly the spinner
                    // entry at mPosition.
                    mDomain = tenantDomains[mPosition];
                    NSLogger.i("tenant=" + mTenant + " domain=" + mDomain);
        			
                   	Context context = NSApplication.getInstance().getApplicationContext();
                	Intent serviceIntent = new Intent(context, NSAgentService.class);
                	serviceIntent.putExtra(NSIntentCmd.IDP_INITIATED_ACTION, true);
                	serviceIntent.putExtra(NSIntentCmd.CONFIG_TENANT, mTenant);
                	// This extra uses a literal key rather than an NSIntentCmd constant, so the
                	// service must read the same "domain" string.
                	serviceIntent.putExtra("domain", mDomain);
        			startService(serviceIntent);
        			// The screen closes right after starting the service and does not wait for any
        			// result.
        			finish();
                }
            });
        
        Spinner spinner = findViewById(R.id.tenantSpinner);
        spinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
        			R.array.tenant_array, android.R.layout.simple_spinner_item);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(spinnerAdapter);
        // Restores the saved index, or 0 on a fresh start.
        spinner.setSelection(mPosition);
    }
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		mPosition = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	@Override
	protected void onResume() {
		NSLogger.i("IDPCONFIG: NSLogginActivity onResume");
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		NSLogger.i("IDPCONFIG: NSLogginActivity onStart");
		super.onStart();
		// Published only while the activity is started, so getInstance returns null before onStart
		// and after onStop.
		instance = this;
	}
	
	@Override
	protected void onPause() {
		NSLogger.i("IDPCONFIG: NSLoginActivity onPause");
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		NSLogger.i("IDPCONFIG: NSLogginActivity onStop");
		dismissProgressBar();
		super.onStop();
		instance  = null;
	}

	@Override
	protected void onDestroy() {
		NSLogger.d("IDPCONFIG: NSLogginActivity onDestroy");
		super.onDestroy();
		instance = null;
	}
	
	@Override 
	public void onSaveInstanceState(Bundle outState) {
		NSLogger.d("IDPCONFIG: onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putString("tenantName", mTenant);
		outState.putInt("position", mPosition);
	}

	public static NSLoginActivity getInstance() {
		return instance;
	}

    /**
     * Static and null-safe, so showDownloadError and onStop can call it whether or not a dialog
     * exists. Setting the field to null makes a second call a no-op.
     */
    public static void dismissProgressBar() {
		if(mProgressDialog != null) {
	    	mProgressDialog.dismiss();
			mProgressDialog = null;
		}
    }

}
