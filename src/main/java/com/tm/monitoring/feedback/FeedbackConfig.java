package com.tm.monitoring.feedback;

import android.location.Location;

import com.lanberio.util.DataHelper;
import com.tm.monitoring.CoreMediator;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the feedback tickets of the monitor. A request opens a ticket (state 0) at the current
 * time and place and stores all tickets in the FeedbackTickets table.
 */
public class FeedbackConfig {

    private final List<FeedbackTicket> tickets = new ArrayList<FeedbackTicket>();

    /**
     * Loads the stored tickets.
     */
    public FeedbackConfig(DataHelper dataHelper) {
        if (dataHelper != null) {
            dataHelper.loadFeedback(tickets);
        }
    }

    public synchronized void requestFeedback(int type) {
        try {
            FeedbackTicket ticket = new FeedbackTicket();
            long now = System.currentTimeMillis();

            // ts is the table's primary key, so two requests in the same millisecond share one.
            for (FeedbackTicket other : tickets) {
                if (other.getTimestamp() >= now) {
                    now = other.getTimestamp() + 1;
                }
            }

            ticket.setTimestamp(now);
            ticket.setType(type);
            ticket.setState(0);

            Location location = CoreMediator.getBestLocation();
            if (location != null) {
                ticket.setLatitude(location.getLatitude());
                ticket.setLongitude(location.getLongitude());
                ticket.setProvider(location.getProvider() != null ? location.getProvider() : "");
            }

            tickets.add(ticket);

            DataHelper dataHelper = CoreMediator.getDataHelper();
            if (dataHelper != null) {
                dataHelper.saveFeedback(tickets);
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }
}
