/*
 * Fills DataRepository's mapper fields once construction is done. It keeps one provider per field,
 * and injectMembers asks each provider for a value and writes it straight into the matching field,
 * which works because those fields have package access and this class shares their package. The
 * static create method builds the injector from the eight providers, and DataRepository_Factory
 * calls injectMembers on every new repository before handing it out.
 */
package ru.galvarix.data;

import dagger.MembersInjector;

import javax.inject.Provider;

import ru.galvarix.data.mapper.BranchSongsMapper;
import ru.galvarix.data.mapper.BranchesEntityMapper;
import ru.galvarix.data.mapper.ChannelsEntityMapper;
import ru.galvarix.data.mapper.MelodyChildEntityMapper;
import ru.galvarix.data.mapper.MelodyEntityMapper;
import ru.galvarix.data.mapper.MusicBoxesEntityMapper;
import ru.galvarix.data.mapper.ServicesEntityMapper;
import ru.galvarix.data.mapper.ToolbarItemEntityMapper;

public final class DataRepository_MembersInjector implements MembersInjector<DataRepository> {
  /**
   * One provider per injected field; values are fetched on each injectMembers call rather than
   * stored here, so whether instances are shared depends on the provider's binding.
   */
  private final Provider<ToolbarItemEntityMapper> toolbarItemEntityMapperProvider;

  private final Provider<BranchesEntityMapper> branchesEntityMapperProvider;

  private final Provider<BranchSongsMapper> branchSongsMapperProvider;

  private final Provider<MusicBoxesEntityMapper> musicBoxesEntityMapperProvider;

  private final Provider<MelodyEntityMapper> melodyEntityMapperProvider;

  private final Provider<MelodyChildEntityMapper> melodyChildEntityMapperProvider;

  private final Provider<ChannelsEntityMapper> channelsEntityMapperProvider;

  private final Provider<ServicesEntityMapper> servicesEntityMapperProvider;

  /**
   * The parameter order here has to match the order used by create and by whoever builds this
   * injector, since every parameter is a Provider and a swap would go unnoticed only if the types
   * were the same.
   */
  public DataRepository_MembersInjector(
      Provider<ToolbarItemEntityMapper> toolbarItemEntityMapperProvider,
      Provider<BranchesEntityMapper> branchesEntityMapperProvider,
      Provider<BranchSongsMapper> branchSongsMapperProvider,
      Provider<MusicBoxesEntityMapper> musicBoxesEntityMapperProvider,
      Provider<MelodyEntityMapper> melodyEntityMapperProvider,
      Provider<MelodyChildEntityMapper> melodyChildEntityMapperProvider,
      Provider<ChannelsEntityMapper> channelsEntityMapperProvider,
      Provider<ServicesEntityMapper> servicesEntityMapperProvider) {
    assert toolbarItemEntityMapperProvider != null;
    this.toolbarItemEntityMapperProvider = toolbarItemEntityMapperProvider;
    assert branchesEntityMapperProvider != null;
    this.branchesEntityMapperProvider = branchesEntityMapperProvider;
    assert branchSongsMapperProvider != null;
    this.branchSongsMapperProvider = branchSongsMapperProvider;
    assert musicBoxesEntityMapperProvider != null;
    this.musicBoxesEntityMapperProvider = musicBoxesEntityMapperProvider;
    assert melodyEntityMapperProvider != null;
    this.melodyEntityMapperProvider = melodyEntityMapperProvider;
    assert melodyChildEntityMapperProvider != null;
    this.melodyChildEntityMapperProvider = melodyChildEntityMapperProvider;
    assert channelsEntityMapperProvider != null;
    this.channelsEntityMapperProvider = channelsEntityMapperProvider;
    assert servicesEntityMapperProvider != null;
    this.servicesEntityMapperProvider = servicesEntityMapperProvider;
  }

  @Override
  public void injectMembers(DataRepository instance) {
    // A null instance is rejected before any provider is asked for a value, so a failed injection
    // has no side effects on the providers.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Every field is overwritten on each call, so injecting the same repository twice replaces all
    // eight mappers with whatever the providers return at that moment.
    instance.toolbarItemEntityMapper = toolbarItemEntityMapperProvider.get();
    instance.branchesEntityMapper = branchesEntityMapperProvider.get();
    instance.branchSongsMapper = branchSongsMapperProvider.get();
    instance.musicBoxesEntityMapper = musicBoxesEntityMapperProvider.get();
    instance.melodyEntityMapper = melodyEntityMapperProvider.get();
    instance.melodyChildEntityMapper = melodyChildEntityMapperProvider.get();
    instance.channelsEntityMapper = channelsEntityMapperProvider.get();
    instance.servicesEntityMapper = servicesEntityMapperProvider.get();
  }

  /**
   * Static entry point that passes the providers through unchanged to the constructor, in the same
   * order.
   */
  public static MembersInjector<DataRepository> create(
      Provider<ToolbarItemEntityMapper> toolbarItemEntityMapperProvider,
      Provider<BranchesEntityMapper> branchesEntityMapperProvider,
      Provider<BranchSongsMapper> branchSongsMapperProvider,
      Provider<MusicBoxesEntityMapper> musicBoxesEntityMapperProvider,
      Provider<MelodyEntityMapper> melodyEntityMapperProvider,
      Provider<MelodyChildEntityMapper> melodyChildEntityMapperProvider,
      Provider<ChannelsEntityMapper> channelsEntityMapperProvider,
      Provider<ServicesEntityMapper> servicesEntityMapperProvider) {
    return new DataRepository_MembersInjector(
        toolbarItemEntityMapperProvider,
        branchesEntityMapperProvider,
        branchSongsMapperProvider,
        musicBoxesEntityMapperProvider,
        melodyEntityMapperProvider,
        melodyChildEntityMapperProvider,
        channelsEntityMapperProvider,
        servicesEntityMapperProvider);
  }
}
