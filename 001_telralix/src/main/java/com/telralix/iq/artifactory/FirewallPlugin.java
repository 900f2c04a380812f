/*
 * Wires the plug-in at start-up: it reads the IQ Server URL and credentials once from
 * firewall.properties into one HTTP configuration, shared by the synchronization and the custom
 * message service. It then parses the synchronization's cron expression and chains one-shot
 * scheduled runs on a single thread. Each run synchronizes and then schedules the next, so runs
 * never overlap; close stops the chain.
 */
package com.telralix.iq.artifactory;

import com.telralix.insight.client.utils.HttpClientUtils;
import com.telralix.insight.client.utils.SimpleAuthentication;
import com.telralix.insight.client.utils.UserAgentUtils;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.artifactory.repo.Repositories;
import org.quartz.CronExpression;
import org.slf4j.Logger;

/**
 * The plug-in's start, called by the host with what it hands a plug-in: its repositories, a
 * logger, the plug-in version and where firewall.properties is. It runs the repository
 * configuration synchronization with IQ Server on its cron schedule until closed.
 */
public class FirewallPlugin implements AutoCloseable {

    private final IqRepositoryConfigurationSynchronization synchronization;

    private final CronExpression cron;

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public FirewallPlugin(final Repositories repositories, final Logger log, final String version,
                          final File firewallPropertiesFile) throws ParseException
    {
        FirewallProperties firewallProperties = new FirewallProperties(firewallPropertiesFile);
        HttpClientUtils.Configuration configuration = new HttpClientUtils.Configuration();
        configuration.setServerUrl(firewallProperties.getIqUrl());
        SimpleAuthentication authentication = new SimpleAuthentication();
        authentication.setUsername(firewallProperties.getIqUsername());
        authentication.setPassword(firewallProperties.getIqPassword());
        configuration.setServerAuth(authentication);
        configuration.setUserAgent(UserAgentUtils.getDefaultUserAgent());
        synchronization = new IqRepositoryConfigurationSynchronization(log, version, repositories,
            new FirewallRepositories(repositories, firewallProperties),
            new HostedRepositories(repositories, firewallProperties), firewallProperties, configuration,
            new CustomMessageService(configuration));
        // Throws ParseException for an invalid expression, so construction fails before anything
        // is scheduled.
        cron = new CronExpression(synchronization.getCron());
        scheduleNext();
    }

    private void scheduleNext() {
        // The delay is the gap from now to the next cron time; for a top-of-the-hour cron at
        // 10:15:30 it is 2,670,000 ms, and a delay already past runs at once.
        Date next = cron.getNextValidTimeAfter(new Date());
        scheduler.schedule(() -> {
            synchronization.synchronize();
            scheduleNext();
        }, next.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public String getCustomMessage() {
        return synchronization.getCustomMessage();
    }

    @Override
    public void close() {
        // Cancels the pending run and interrupts one in progress, which ends the rescheduling
        // chain.
        scheduler.shutdownNow();
    }
}
