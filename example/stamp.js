// Called by 'lucy template' with each JMS message before it is sent.
function main(message) {
  message.setStringProperty("stampedBy", "lucy");
  message.setLongProperty("stampedAt", java.lang.System.currentTimeMillis());
}
