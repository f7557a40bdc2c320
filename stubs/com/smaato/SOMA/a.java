// Stand-in for the Smaato ad service (outside code): why a banner download failed.
package com.smaato.SOMA;

public final class a {
}
