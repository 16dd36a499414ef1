/*
 * Presents a WebUiApp (protocol, address, context path) as a list and detail model for the UI.
 * getFullUrl joins the three parts, inserting one slash between address and context when neither
 * supplies it. The line-text and label overrides map row indices to these values, and rows they
 * don't handle fall back to ModelDetail.
 */
package com.ibm.rational.test.mobile.android.client.ui.internal.model;

import com.ibm.rational.test.lt.core.moeb.model.transfer.applications.WebUiApp;
import com.ibm.rational.test.mobile.android.client.ui.R;
import com.ibm.rational.test.mobile.android.client.ui.StatusBarActivity;
import com.ibm.rational.test.mobile.android.client.ui.WebUiActivity;
import com.ibm.rational.test.mobile.android.client.ui.internal.Constants;

public class ModelWepApp extends ModelDetail {

	public ModelWepApp(WebUiApp details) {
		super(details);
	}
	
	public WebUiApp getWebUiApp(){
		return (WebUiApp)getApplicationDetails();
	}
	
	public String getProtocol()  {
		WebUiApp details = getWebUiApp();
		// Only a missing WebUiApp maps to the empty string; the protocol value itself is returned
		// unchanged.
		return (details == null)? "" : details.protocol ; //$NON-NLS-1$
	}

	public String getContext()  {
		WebUiApp details = getWebUiApp();
		// A null context path also becomes the empty string, unlike protocol and address.
		return (details == null) ? "" : (details.appContext == null)? "" : details.appContext ; //$NON-NLS-1$
	}

	public String getAddress()  {
		WebUiApp details = getWebUiApp();
		return (details == null)? "" : details.address ; //$NON-NLS-1$
	}
	
	public String getFullUrl() {
		StringBuilder builder = new StringBuilder();	
		builder.append(getProtocol());
		String address = getAddress();
		builder.append(address);
		WebUiApp details = getWebUiApp();
		if (details != null) {
			if (details.appContext != null) {
				if (!address.endsWith("/") && !details.appContext.startsWith("/")) { //$NON-NLS-1$ //$NON-NLS-2$
					builder.append('/');
				}
				builder.append(getContext());
			}
		}
		return builder.toString();
	}

	@Override
	public Class getDetailClass() {
		return WebUiActivity.class ;
	}

	@Override
	public String getListElemLineText(StatusBarActivity activity, int line) {
		String s;
		// Only list row 1 is replaced with the full URL; every other row keeps the ModelDetail
		// text.
		switch (line) {
		case 1:
			WebUiApp details = getWebUiApp();
			s = (details == null) ? "" : getFullUrl();
			break;
		default:
			s = super.getListElemLineText(activity, line);
			break;
		}
		return s;

	}

	@Override
	public String getDetailLineText(StatusBarActivity activity, int line) {
		String s; 
		// Detail rows other than 0 to 5 give an empty string rather than asking the superclass.
		switch( line ) {
		case 0: // Name
			s = getName();
			break ;
			
		case 4: // upload date
			s = getUploadDate() ;
			break ;
			
		case 5: // description
			s = getDescription() ;
			break ;
			
		case 1: //protocol
			s = getProtocol(); 
			break ;
			
		case 2: //address
			s = getAddress(); 
			break ;
			
		case 3: // context
			s = getContext();
			break ;
		default:
			s = "" ; //$NON-NLS-1$
			break ;
		}
		return s;
	}

	@Override
	public ModelApplication.HighLightEnum getDetailLineHighlight(StatusBarActivity activity, int line) {
		return ModelApplication.HighLightEnum.NoHighlight ;

	}

	@Override
	public String getListElemLineLabel(StatusBarActivity activity, int line) {
		String s ;
		// List row 0 gets the web UI URL label; other rows keep the superclass label.
		switch (line) {
		case 0:
			s = activity.getString(R.string.label_webui_url);
			break;

		default:
			s = super.getListElemLineLabel(activity, line);
			break;
		}
		return s;
	}
	
	@Override
	public void setLocalStatus(Constants.LocalStatus localStatus) {
		super.setLocalStatus(localStatus);
		// The inherited overlay is dropped whenever the new status is not an error, so only error
		// states keep one.
		if(!isInError()){
			overlay = null;
		}
	}

}
