/*
 * Persists StartupMessage objects through a Spring Data repository, converting them with the two
 * transformer beans on the way in and on the way out. create copies the generated id back,
 * getMessages exposes all rows as messages, and the metric reports the row count under the class's
 * simple name.
 */
package com.pelreren.jss.objects.startupmessages;

import com.google.common.collect.Lists;
import com.pelreren.jss.dal.entity.StartupMessageEntity;
import com.pelreren.jss.dal.repository.StartupMessageRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StartupMessageHelper extends CRUDHelper<StartupMessage> {
    @Autowired
    private StartupMessageRepository messageRepository;
    @Autowired
    private StartupMessageToStartupMessageEntityTransformer crudObjectToEntityTransformer;
    @Autowired
    private StartupMessageEntityToStartupMessageTransformer entityToCRUDObjectTransformer;

    
    private StartupMessageHelper() {
        super(new StartupMessage());
    }

    
    protected boolean create(StartupMessage message) {
        // A message still at id -1 is handed over with a null entity id; the id on the returned
        // entity is copied back, so the message stops carrying -1.
        StartupMessageEntity savedMessageEntity = messageRepository.save(crudObjectToEntityTransformer.apply(message));
        message.setID(savedMessageEntity.getId());
        return true;
    }

    
    protected StartupMessage read(int id) {
        // When no row matches, findOne yields null and the transformer passes null straight
        // through.
        return entityToCRUDObjectTransformer.apply(messageRepository.findOne(id));
    }

    
    protected boolean update(StartupMessage message) {
        messageRepository.save(crudObjectToEntityTransformer.apply(message));
        return true;
    }

    
    protected boolean delete(StartupMessage message) {
        messageRepository.delete(message.getID());
        return true;
    }

    public List<StartupMessage> getMessages() {
        // Guava's Lists.transform returns a lazy view, so each element access converts again and
        // yields a new StartupMessage object.
        return Lists.transform(messageRepository.findAll(), entityToCRUDObjectTransformer);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        List<FreqWrapper> countOfMessages = new ArrayList<>();
        countOfMessages.add(new FreqWrapper(StartupMessage.class.getSimpleName(),
                "",
                (int) messageRepository.count()));
        return countOfMessages;
    }

}
