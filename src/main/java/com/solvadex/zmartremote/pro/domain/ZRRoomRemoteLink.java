package com.solvadex.zmartremote.pro.domain;

/**
 * One row of the link table joining a room id to a remote id.
 */
class ZRRoomRemoteLink{
	public Long roomId = null;
	public Long remoteId = null;
	ZRRoomRemoteLink(Long rid , Long remoteid){
	    this.roomId = rid;
	    this.remoteId = remoteid;
	}
}
