/*
 * Subclass of the Firebase instance-ID service that adds no behaviour and inherits everything.
 */
package com.sf.swipefood.CloudMessaging;

import com.google.firebase.iid.FirebaseInstanceIdService;

public final class IdService extends FirebaseInstanceIdService {

}
