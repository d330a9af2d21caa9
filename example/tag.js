// An alternative to the template's stamp.js, given with --script.
function main(message) {
  message.setStringProperty("tag", "from-command-line");
}
