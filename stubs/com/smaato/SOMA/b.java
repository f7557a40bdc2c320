// Stand-in for the Smaato ad service (outside code): the banner formats.
package com.smaato.SOMA;

public enum b {
	IMG, LEADER
}
