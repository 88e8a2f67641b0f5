/*
 * Empty marker type; callers tell its client and server implementations apart with instanceof.
 */
package uk.co.beldevex.corelightdesk.bt;

public interface LightControllerInterface {
}
