package com.sf.swipefood.CloudMessaging;

import j.c.d.u.m_2;

/**
 * Adds no members of its own, so all of its behaviour comes from the superclass.
 */
public final class IdService extends m_2 {

}
