// Bridges a name: ChatActivity uses Smack's later name ChatMessageListener for the chat message
// listener, which smack-core 4.1.0-alpha3 (the version the build uses) calls MessageListener, with
// the same processMessage(Chat, Message). Extending it lets Chat.addMessageListener and
// ChatManager.createChat take a ChatMessageListener.
package org.jivesoftware.smack;

public interface ChatMessageListener extends MessageListener {
}
