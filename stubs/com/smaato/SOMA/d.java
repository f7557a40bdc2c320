// Stand-in for the Smaato ad service (outside code): more on a failed banner download.
package com.smaato.SOMA;

public final class d {
}
