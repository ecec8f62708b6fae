package ru.galvarix.data.mapper;

import javax.inject.Inject;

import ru.galvarix.data.entity.ServiceEntity;

/**
 * Class used to extract the state from a service entity.
 */
public class ServicesEntityMapper {

  /**
   * Package-private; built through ServicesEntityMapper_Factory.
   */
  @Inject
  ServicesEntityMapper() {}

  public String transform(ServiceEntity serviceEntity) {
    // Throws NullPointerException on a null entity; only the state string is kept.
    return serviceEntity.getState();
  }
}
