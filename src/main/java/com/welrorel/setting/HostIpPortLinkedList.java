/*
 * A LinkedList of HostIpPort values whose contains and remove overloads match entries by hostname
 * only, ignoring IP and port, and act on the first match.
 */
package com.welrorel.setting;

import com.welrorel.transport.HostIpPort;

import java.util.LinkedList;

public class HostIpPortLinkedList extends LinkedList<HostIpPort> {
	
	private static final long serialVersionUID = 8009341545962409742L;

	public boolean contains(HostIpPort object){
		String objectHostname = object.getHostname();
		for(int i=0;i<this.size();i++){
			HostIpPort temp = this.get(i);
			if(temp.getHostname().equals(objectHostname)){
				return true;
			}
		}
		
		return false;
	}
	
	public boolean remove(HostIpPort object){
		String objectHostname = object.getHostname();
		for(int i=0;i<this.size();i++){
			HostIpPort temp = this.get(i);	
			if(temp.getHostname().equals(objectHostname)){
				// i is an int, so this calls LinkedList.remove(int) by index rather than recursing
				// into this method.
				this.remove(i);				
				return true;
			}			
		}
		
		return false;
	}
}
