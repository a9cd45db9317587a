/*
 * Declares chat operations keyed by an id, message fields or failed packet id.
 */
package net.fenlalor.cloudapp.tool;

public interface ChatHelper {

	public void sendOfflineChat(int id);

	public void setTranspondTag(int tabType,String oldContent,String newContent,String chatId,int chatType);
	
	public void deleteFailedChat(String failedPacketId);
}
