/*
 * Stand-in for the unserved IOL tracking library's IOLSessionType, written from its caller
 * (IVWManager): the kind of measuring session.
 */
package de.daltalix.lib;

public enum IOLSessionType {
    SZM
}
