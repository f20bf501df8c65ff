package com.britevio.alarm;

import com.britevio.alarm.crypto.EncryptedInputStream;
import com.britevio.alarm.crypto.EncryptedOutputStream;

import java.io.IOException;

/**
Provides methods for retrieving information from a specific alarm.
*/
public interface AlarmRecord
{

/**
	Set the message note.
*/
    public void setNote(String in) ;

/**
	Read this record from a stream.
*/
    public Object read(EncryptedInputStream pis)
    throws IOException ;

/**
	Write this record to a stream.
*/
    public void write(EncryptedOutputStream pos)
    throws IOException ;

	/**
	Get the agent name for this alarm.
	*/
    public String getAgentName() ;

	/**
	The agent host for this alarm.
	*/
    public String getAgentHost() ;

	/**
	Get the agent IP.
	*/
    public String getAgentIp() ;

	/**
	Get the display name of this alarm.
	*/
    public String getDisplayName() ;

	/**
	Get the unique identifier for this alarm.
	*/
    public String getIdentifier() ;

	/**
	Get the duration of this alarm.
	*/
    public long getDuration() ;

/**
	Set the duration of this alarm.
*/
    public void setDuration(long duration) ;

/**
	Get the starting timestamp.
	*/
    public long getStartTime() ;

	/**
	Set the priority of this alarm.
	*/
    public void setPriority(int priority) ;

	/**
	indicates whether or not the alarm's enablement flag is set
	*/
    public boolean isEnabled() ;

	/**
	indicates whether or not the alarm has been acknowledged
	*/
    public boolean isAcknowledged() ;

	/**
	Get the host node for which this alarm was triggered.
	*/
    public String getNode() ;

	/**
	indicates whether or not the alarm is active
	*/
    public boolean isActive() ;

	/**
	Get the text subject for this alarm.
	*/
    public String getSubject() ;

	/**
	Return the numeric severity level for this record.<br>
	*/
    public int getLevel() ;

	/**
	indicates whether or not the alarm has been cleared
	*/
    public boolean isCleared() ;

	/**
	indicates whether or not the alarm is flagged
	*/
    public boolean isFlagged() ;

	/**
	Get the severity string for this alarm.
	@see com.britevio.alarm.Severity
	*/
    public String getSeverity() ;

	/**
	Get the generic state for this record.
	*/
    public String getState() ;

	/**
	Set the start time for the alarm.
	*/
    public void setStartTime(long newTime) ;

	/**
	Get the application name for this alarm.
	*/
    public String getApplication() ;

	/**
	Get the group name for this alarm.
	*/
    public String getGroup() ;

	/**
	Get the object name for this alarm.
	*/
    public String getObject() ;

	/**
	Get the ending timestamp.
	*/
    public long getEndTime() ;

	/**
	Get the category of this alarm.
	*/
    public int getCategory() ;

	/**
	Get the numeric code for the state.<br>
	*/
    public int getCode() ;

	/**
	Get the numeric value of this alarm.
	*/
    public double getValue() ;

	/**
	Get the source of this alarm.
	*/
    public String getSource() ;

	/**
	Get the repeat count of this alarm.
	*/
    public int getRepeatCount() ;

	/**
	Get the message for this alarm as it will display.
	*/
    public String getMessage() ;

	/**
	Get this alarms label.
	*/
    public String getLabel() ;

	/**
	Get this alarms node identifier.
	*/
    public String getNodeId() ;

	/**
	Get the description of this alarm.
	*/
    public String getDescription() ;

	/**
	Get the original text of this alarm.
	*/
    public String getOriginalText() ;

	/**
	Set the text for the message
	*/
    public void setMessage(String message) ;

	/**
	Get the number of occurrences of this alarm
	*/
    public int getCount() ;

	/**
	indicates whether or not the alarm has been opened.
	*/
    public boolean isOpen() ;

}
