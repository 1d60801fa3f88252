package adparams

enum class AdEventType {
    OnImpression, OnClick, OnProgress, OnNavigate, OnMute, OnUnMute, OnPause, OnResume, OnSkip, OnClose, OnStart,
    OnFirstQuartile, OnMidpoint, OnThirdQuartile, OnComplete, OnUseCustomClose, OnScheduled, OnExpand, OnCollapse,
}

enum class AdTaskType {
    Start, Mute, UnMute, Track, Close, Skip, Open, Show, Hide, Progress, Schedule, LockVisibility, UnlockVisibility,
    NotifyOpen, SimulateClick, OpenPrivacySheet, Repeat, ToggleStateGroups, Expand, Collapse,
}

enum class AdOrientation { Portrait, Landscape }

/** The moments of a phase an animation plays at. */
enum class AdPhaseKey { Enter, Exit }

/** How an asset is loaded before it is shown: whole, in part, or streamed. */
enum class CacheType { FullLoad, PartialLoad, StreamLoad }
