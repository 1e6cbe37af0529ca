/*
 * HTTP responder that, once joined to a Stopper, answers GET requests on the ".stop" alias with
 * that stopper's stop token.
 */
package com.sencha.tools.pkg;

import com.sencha.util.Stopper;
import com.sencha.util.annotations.Alias;
import com.sencha.util.http.BasicResponder;
import com.sencha.util.http.BasicTextResponder;
import com.sencha.util.http.Responder;

public class RepositoryResponder extends BasicResponder 
implements Stopper.Member {

	@Override
    public void join(Stopper stopper) {
		_stopper = stopper;
	}

	@Alias(".stop")
	public Responder createStop(){
		return new BasicTextResponder() {
            public Object handleGet() {
				// _stopper is set only by join, so join must run before this is served.
				return _stopper.getStopToken();
			}
		};
	}
	
	private Stopper _stopper;
}
