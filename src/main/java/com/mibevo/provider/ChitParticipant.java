/*
 * Plain holder for a participant's display name and URI.
 */
package com.mibevo.provider;

public class ChitParticipant {
    public String displayName;

    public String uri;
}
