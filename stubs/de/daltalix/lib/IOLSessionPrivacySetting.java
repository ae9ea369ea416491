/*
 * Stand-in for the unserved IOL tracking library's IOLSessionPrivacySetting, written from its
 * caller (IVWManager): the privacy setting a session is started with.
 */
package de.daltalix.lib;

public enum IOLSessionPrivacySetting {
    LIN
}
