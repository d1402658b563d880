package com.zextras.carbonio.files.entities;

/*
 * Stand-in for the Carbonio Files client's NodeId (not the real SDK): the id that the Files server
 * gives an uploaded file
 */
public class NodeId {
	private String nodeId;
}
