/*
 * Adds an X-User-Data header to the outgoing request, whose value is the user data string built by
 * User.mapToString().
 */
package com.fyber.fairbid;

import com.fyber.user.User;
import com.fyber.utils.StringUtils;

public final class UserDataHeaderInjector implements ContainerHandler {

    @Override
    public final void dispatch(AdRequest2 adRequest2, OutgoingRequest outgoingRequest) {
        String headerName = "X-User-Data";
        String headerValue = User.mapToString();
        if (StringUtils.notNullNorEmpty(headerName)) {
            outgoingRequest.headers.put(headerName, headerValue);
        }
    }

}
