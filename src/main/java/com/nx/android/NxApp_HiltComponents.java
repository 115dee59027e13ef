/*
 * Declares the tree of Dagger components Hilt uses in this app. SingletonC is the root, with
 * ServiceC and ActivityRetainedC under it; ActivityC and ViewModelC sit under ActivityRetainedC,
 * FragmentC and ViewC under ActivityC, and ViewWithFragmentC under FragmentC. Each parent installs
 * a small module that names its child subcomponent and binds the child's Builder to Hilt's generic
 * builder type. The parent also implements the entry point through which Hilt's component managers
 * fetch that builder. A child sees every binding of its ancestors, so where a module is installed
 * sets both its lifetime and who can inject it.
 */
package com.nx.android;

import com.nx.android.appstate.StorageUsageModule;
import com.nx.android.appstate.UpdateModule;
import com.nx.android.core.di.CoreModule;
import com.nx.android.data.EnvironmentDataModule;
import com.nx.android.data.InspectorDataModule;
import com.nx.android.data.drivers.DriverDataModule;
import com.nx.android.data.drivers.DriverStoreModule;
import com.nx.android.data.library.GameConfigDataModule;
import com.nx.android.data.library.GameLibraryDataModule;
import com.nx.android.data.playback.RunOptionsDataModule;
import com.nx.android.data.porting.PortHistoryDataModule;
import com.nx.android.data.saves.SaveDataModule;
import com.nx.android.data.saves.SaveIoModule;
import com.nx.android.data.saves.SavePlatformModule;
import com.nx.android.data.saves.SaveSwapModule;
import com.nx.android.feature.builds.BuildsViewModel_HiltModules;
import com.nx.android.feature.drivers.DriverViewModel_HiltModules;
import com.nx.android.feature.environment.EnvironmentCheckViewModel_HiltModules;
import com.nx.android.feature.gamedetail.GameDetailViewModel_HiltModules;
import com.nx.android.feature.library.LibraryViewModel_HiltModules;
import com.nx.android.feature.onboarding.OnboardingViewModel_HiltModules;
import com.nx.android.feature.storage.StorageViewModel_HiltModules;
import com.nx.android.feature.updates.UpdateViewModel_HiltModules;
import com.nx.android.game.GameActivity_GeneratedInjector;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

public final class NxApp_HiltComponents {
  /**
   * Private so the class is never instantiated; it only groups the nested component types.
   */
  private NxApp_HiltComponents() {
  }

  /**
   * Leaf component for views created with a fragment context. It installs no modules, so it sees
   * only what FragmentC and its ancestors bind, and ViewScoped bindings are kept once per
   * instance.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    /**
     * Dagger implements this Builder, and ViewWithFragmentCBuilderModule binds it to
     * ViewWithFragmentComponentBuilder, the type Hilt asks for.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Built once per fragment from ActivityC. Its module makes it the parent of ViewWithFragmentC,
   * and its entry-point interfaces hand Hilt that builder and the fragment's default view-model
   * factory.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Sibling of FragmentC under ActivityC, for views attached to an activity rather than a
   * fragment; like ViewWithFragmentC it adds no bindings of its own.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * One instance serves one view model. Each BindsModule adds that view model's provider to the
   * map HiltViewModelFactory reads through ViewModelFactoriesEntryPoint, so the factory can create
   * only view models whose BindsModule is listed here. Each of these eight BindsModules pairs with
   * the KeyModule of the same name in ActivityRetainedC.
   */
  @Subcomponent(
      modules = {
          BuildsViewModel_HiltModules.BindsModule.class,
          DriverViewModel_HiltModules.BindsModule.class,
          EnvironmentCheckViewModel_HiltModules.BindsModule.class,
          GameDetailViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LibraryViewModel_HiltModules.BindsModule.class,
          OnboardingViewModel_HiltModules.BindsModule.class,
          StorageViewModel_HiltModules.BindsModule.class,
          UpdateViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Injects both MainActivity and GameActivity through the two injector interfaces it implements.
   * Its builder modules make it the parent of FragmentC and ViewC, and its entry points let Hilt
   * fetch those builders and the activity's view-model factory.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector, GameActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Outlives configuration changes of one activity, so state held here survives recreation. The
   * eight KeyModules list which view-model classes the Hilt factory handles, and its builder
   * modules make it the parent of both ActivityC and ViewModelC, so view models share its
   * bindings.
   */
  @Subcomponent(
      modules = {
          BuildsViewModel_HiltModules.KeyModule.class,
          DriverViewModel_HiltModules.KeyModule.class,
          EnvironmentCheckViewModel_HiltModules.KeyModule.class,
          GameDetailViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          LibraryViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          OnboardingViewModel_HiltModules.KeyModule.class,
          StorageViewModel_HiltModules.KeyModule.class,
          UpdateViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Per-service component under SingletonC. PortService is injected through the
   * PortService_GeneratedInjector interface it implements, and since ServiceC installs no modules,
   * every field PortService gets is resolved from the root's bindings.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements PortService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Root component that lives as long as the application, so the data and core modules listed here
   * are visible to every descendant. It carries both the jakarta and javax Singleton annotations
   * so bindings marked with either may be scoped to it, and it injects NxApp through
   * NxApp_GeneratedInjector.
   */
  @Component(
      modules = {
          ApplicationContextModule.class,
          CoreModule.class,
          DriverDataModule.class,
          DriverStoreModule.class,
          EnvironmentDataModule.class,
          GameConfigDataModule.class,
          GameLibraryDataModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          InspectorDataModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          PortHistoryDataModule.class,
          RunOptionsDataModule.class,
          SaveDataModule.class,
          SaveIoModule.class,
          SavePlatformModule.class,
          SaveSwapModule.class,
          StorageUsageModule.class,
          UpdateModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements NxApp_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }

  /**
   * Installing this module in FragmentC makes ViewWithFragmentC its child: the subcomponents
   * attribute declares the link, and the Binds method exposes the child's Builder as Hilt's
   * builder type. The six modules below repeat this pattern for the other levels.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    /**
     * Binds only aliases the Builder Dagger already provides, so no extra object is created.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC, giving one FragmentC per fragment.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Installed in ActivityC next to FragmentCBuilderModule.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  abstract interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so view models are built below the retained component rather
   * than below an activity.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, making ActivityC a child that is rebuilt with each activity
   * instance while its parent is kept.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Installed in SingletonC.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Installed in SingletonC, so ServiceC hangs directly off the root.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
