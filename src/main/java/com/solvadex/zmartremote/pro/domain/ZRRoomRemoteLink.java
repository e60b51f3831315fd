/*
 * Holds one room id and remote id pair read from the link table.
 */
package com.solvadex.zmartremote.pro.domain;

class ZRRoomRemoteLink{
	public Long roomId = null;
	public Long remoteId = null;
	ZRRoomRemoteLink(Long roomid , Long remoteid){
	    this.roomId = roomid;
	    this.remoteId = remoteid;
	}
}
