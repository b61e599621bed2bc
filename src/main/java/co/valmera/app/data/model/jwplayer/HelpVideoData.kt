/*
 * Help video entry: type, button label and video URL, each nullable.
 */
package co.valmera.app.data.model.jwplayer

class HelpVideoData(val type: String?, val buttonText: String?, val videoUrl: String?)
