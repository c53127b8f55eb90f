/*
 * Callback that receives the integer result code of a Push registration run.
 */
package com.renrirex.tools;

public interface IPush {
	
	public abstract  void  ReponseId(int response);

}
